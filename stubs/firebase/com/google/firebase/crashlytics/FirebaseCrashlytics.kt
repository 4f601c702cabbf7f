// Stand-in for com.google.firebase:firebase-crashlytics, which does not resolve here and reports to a
// remote crash service: it writes what it gets to android.util.Log under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    /**
     * Logs only the text, while Crashlytics queues a non-fatal report with the stack trace.
     */
    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recordException: $throwable")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
