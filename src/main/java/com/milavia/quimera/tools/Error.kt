/*
 * Sends a message and exception to Crashlytics; until crashlytic is assigned, every call does
 * nothing.
 */
package com.milavia.quimera.tools

import com.google.firebase.crashlytics.FirebaseCrashlytics

object Error{
    public var crashlytic:FirebaseCrashlytics? = null

    public fun sendToCrashlytics (msg: String?, exp: Exception?){
        if (! msg.isNullOrEmpty()) {
            crashlytic?.log(msg)
        }
        // A null exp is replaced by an Exception built from msg, so a record is still made.
        crashlytic?.recordException(exp?: Exception(msg))
    }

}
