/*
 * Fetches the SDK configuration from the backend and keeps it both in SDKConfig and in shared
 * preferences, retrying after a wait when the answer is missing or not ok. config builds a form
 * from the current tokens plus the saved user id and posts it through post on the IO dispatcher.
 * On an ok status it copies the data, the tokens, the user id and the json version into SDKConfig
 * and the preferences. It always ends by setting configFlag, together with configLandedState on
 * success or configErrorFlag once the retries run out.
 */
package com.milavia.quimera.modules

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Init {
    /**
     * Asks the backend for the SDK config and saves it. On failure it tries again, up to
     * SDKConfig.attemptMax times (TripleAttempt), and sets configFlag once it is done either way.
     *
     * @param fromRecoverState true when recoverState calls it
     * @param reservedA false from recoverState, handed on to each retry unchanged
     * @param reservedB false from recoverState, handed on to each retry unchanged
     * @param attempt number of this attempt, 0 for the first call
     */
    suspend fun config(fromRecoverState: Boolean, reservedA: Boolean, reservedB: Boolean, attempt: Int) {
        val url = SDKConfig.baseUrl + "config"
        val headers = mutableMapOf("Content-Type" to "application/x-www-form-urlencoded")
        // The form starts from the sdk_v, api_token and game_operation that getTokensForLog gives,
        // so an empty sdkVersion is sent as an empty sdk_v.
        val params = SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion).toMutableMap()
        // An empty string is sent when no user id has been saved yet.
        params["user_id"] = SDKConfig.sharedPreferences.getString("userId", "") ?: ""
        Log.logRequestMsg(url, headers, params)
        // post blocks on network I/O, so it runs on Dispatchers.IO. A null result (no connection,
        // an HTTP error status that makes inputStream throw, or a body that is not JSON) takes the
        // same retry path as an error answer.
        val response = withContext(Dispatchers.IO) { post(url, headers, params) }
        Log.logResponseMsg(url, response)

        // Only a status of exactly "ok" counts. A null response falls through with null code, msg
        // and error_value in the message.
        if (response?.status == "ok") {
            val data = response.data
            SDKConfig.configWW = data
            // The source "config" lets null tokens through, stored as empty strings, where any
            // other source with a null would be refused.
            SDKConfig.updateToken("config", response.tokens.api_token, response.tokens.game_operation)
            // A null field leaves the earlier privateDict entry in place rather than removing it.
            data.user_id?.let { SDKConfig.privateDict["user_id"] = it }
            data.json_version?.let { SDKConfig.privateDict["json_version"] = it }
            // putString with a null json_version or user_id removes that key. apply writes to disk
            // later, but SDKConfig already holds the new values in memory.
            SDKConfig.sharedPreferences.edit()
                .putString("privateDict", Gson().toJson(SDKConfig.privateDict))
                .putString("configWW", Gson().toJson(data))
                .putString("json_version", data.json_version)
                .putString("userId", data.user_id)
                .apply()
            SDKConfig.configLandedState = true
            SDKConfig.configFlag = true
            return
        }

        val msg = "Error on config - code: ${response?.data?.code} - msg: ${response?.data?.msg} - error_value: ${response?.data?.error_value}"
        Log.logErrorMsg(msg, null)
        Error.sendToCrashlytics(msg, null)
        // TripleAttempt: wait attemptTime[attempt] seconds, then config again.
        if (attempt < SDKConfig.attemptMax) {
            Log.logErrorNewAttemptWait("config", attempt)
            delay(SDKConfig.attemptTime[attempt] * 1000L)
            Log.logErrorNewAttempt("config", attempt + 1)
            // The recursion depth is bounded by attemptMax, and delay suspends the coroutine
            // instead of blocking a thread.
            config(fromRecoverState, reservedA, reservedB, attempt + 1)
        } else {
            // configFlag is set on both outcomes, so it marks that config has finished, not that
            // it succeeded.
            SDKConfig.configErrorFlag = true
            SDKConfig.configFlag = true
        }
    }

    /**
     * POSTs params as a form and parses the answer, or returns null when nothing valid comes back.
     */
    private fun post(url: String, headers: Map<String, String>, params: Map<String, String>): MilaviaResponse? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Keys and values are URL-encoded, so an "&" or "=" inside a token cannot split
                // the form.
                val body = params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Gson gives null for an empty body, which config treats like a failed request.
                connection.inputStream.bufferedReader().use { Gson().fromJson(it, MilaviaResponse::class.java) }
            } finally {
                // disconnect runs whether the write or the read succeeded or threw, and the outer
                // catch still turns an exception into null.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.logErrorMsg("Exception on the request to $url", e)
            null
        }
    }
}
