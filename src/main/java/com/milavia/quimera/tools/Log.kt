/*
 * Writes SDK diagnostics to the Android log under a tag that carries SDKConfig.sdkVersion. Errors
 * and retry notices go out at ERROR level, while general messages, requests and backend responses
 * go out at INFO. Request maps and responses are serialized with a new Gson instance per call, so
 * their full content appears in the log as JSON.
 */
package com.milavia.quimera.tools

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse

object Log{
    /**
     * With an exception, the line adds the exception's message and its full stack trace; without
     * one, only msg is logged.
     */
    fun logErrorMsg (msg: String, e: Exception?) {
        if (e != null) {
            android.util.Log.println(
                android.util.Log.ERROR,
                "Quimera ${SDKConfig.sdkVersion} - ",
                "An error has ocurred - msg: $msg - exception msg: ${e.message} - exception stack trace: ${e.stackTraceToString()}"
            )
        }
        else {
            android.util.Log.println(
                android.util.Log.ERROR,
                "Quimera ${SDKConfig.sdkVersion} - ",
                "An error has ocurred - msg: $msg"
            )
        }
    }

    /**
     * Only reports the attempt number; the retry itself is done by the caller.
     */
    fun logErrorNewAttempt (method: String, attemptNumber: Int) {
        android.util.Log.println(
            android.util.Log.ERROR,
            "Quimera ${SDKConfig.sdkVersion} - ",
            "ERROR RECOVER: Trying ${method} again, attempt number: ${attemptNumber}"
        )
    }

    /**
     * attemptNumber is used directly as the index into SDKConfig.attemptTime to show the wait
     * before the retry.
     */
    fun logErrorNewAttemptWait (method: String, attemptNumber: Int) {
        android.util.Log.println(
            android.util.Log.ERROR,
            "Quimera ${SDKConfig.sdkVersion} - ",
            "Error detected on ${method} -  waiting for retry in  ${SDKConfig.attemptTime[attemptNumber]}  seconds"
        )
    }

    fun logErrorRecovering (method: String) {
        android.util.Log.println(
            android.util.Log.ERROR,
            "Quimera ${SDKConfig.sdkVersion} - ",
            "ERROR RECOVER: Calling ${method} method again to recover"
        )
    }

    fun logGeneralMsg (msg: String) {
        android.util.Log.println(
            android.util.Log.INFO,
            "Quimera ${SDKConfig.sdkVersion} - ",
            msg
        )
    }

    /**
     * Headers and params are logged verbatim as JSON, so a null params map shows as the JSON
     * literal null.
     */
    fun logRequestMsg (url: String, headers: MutableMap<String,String>, params: MutableMap<String,String>?) {
        android.util.Log.println(
            android.util.Log.INFO,
            "Quimera ${SDKConfig.sdkVersion} - ",
            "URL: {" + url + "} -> HEADERS: " + Gson().toJson(headers) + " -> PARAMETERS: " + Gson().toJson(params)
        )
    }

    /**
     * A null response logs a fixed notice in place of JSON.
     */
    fun logResponseMsg (url: String, response: MilaviaResponse?) {
        android.util.Log.println(
            android.util.Log.INFO,
            "Quimera ${SDKConfig.sdkVersion} - ",
            "URL: {" + url + "} -> RESPONSE: " + if (response == null) "There is no response from quimera backend" else Gson().toJson(response)
        )
    }
}
