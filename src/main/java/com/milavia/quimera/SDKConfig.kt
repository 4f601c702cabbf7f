package com.milavia.quimera

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.backend.models.Data
import com.milavia.quimera.modules.Init
import com.milavia.quimera.tools.Log
import com.milavia.quimera.tools.Token
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SDKConfig {
    lateinit var context: Context
    lateinit var sharedPreferences: SharedPreferences
    // Configurable values
    var sdkVersion = "1.1.0"
    var baseUrl = "https://sdk-backend.example/"
    // Shared variables
    @Volatile var configFlag = false // Set true when the config method executes.
    var configErrorFlag = false // Set true when something goes wrong.
    var configLandedState = false // Set true if it was possible to recover a valid state.
    var tokens: Token = Token()
    var privateDict: MutableMap<String, String> = mutableMapOf()
    var developerDict: MutableMap<String, String> = mutableMapOf()
    var configWW: Data? = null
    // TripleAttempt Algorithm
    const val attemptMax = 3
    /**
     * One wait per attempt, so the size matches attemptMax (3).
     */
    val attemptTime = intArrayOf(1, 5, 10)

     fun recoverState(): Boolean {
        Log.logGeneralMsg("Recovering info from quimera with recoverState")
        // A stored privateDict marks a saved state; configWW and tokens are only read when it
        // exists.
        if(sharedPreferences.contains("privateDict")) {
            privateDict = Gson().fromJson(
                sharedPreferences.getString("privateDict", ""),
                object : TypeToken<MutableMap<String, String>>() {}.type
            )
            if (sharedPreferences.contains("configWW")) {
                configWW =
                    Gson().fromJson(
                        sharedPreferences.getString("configWW", ""),
                        object : TypeToken<Data>() {}.type
                    )
            }
            // An empty stored string is skipped, so tokens keeps its current value.
            if (sharedPreferences.contains("tokens") && sharedPreferences.getString("tokens", "") != null && sharedPreferences.getString("tokens", "") != "") {
                tokens =
                    Gson().fromJson(
                        sharedPreferences.getString("tokens", ""),
                        object : TypeToken<Token>() {}.type
                    )
            }
        }
        else {
            Log.logErrorMsg("Error on recoverState, calling config to recover", null)
            // Both flags are cleared first, so the wait and the returned result come only from
            // this config run.
            configFlag = false
            configLandedState = false
            // Unconfined starts config on this thread and runs it until its first suspension
            // point, so part of config may finish before the wait loop below.
            CoroutineScope(Dispatchers.Unconfined).launch {
                Init.config(true, false, false, 0)
            }
            // Spins on this thread until config sets configFlag; the return value then comes from
            // configLandedState.
            while (!configFlag) { /* Wait for the config call to finish. */ }
            return configLandedState
        }
        return true
    }

    /**
     * userId and manufacturer are read before the removals and written back after, so they survive
     * the reset.
     */
    fun resetSharedPreferencesAndTokens() {
        // save userId and manufacturer before the clear
        val userId = sharedPreferences.getString("userId", "")
        val manufacturer = sharedPreferences.getString("manufacturer", "")
        // Clear all sharedPreferences
        sharedPreferences.edit().remove("developerDict").apply()
        sharedPreferences.edit().remove("privateDict").apply()
        sharedPreferences.edit().remove("configWW").apply()
        sharedPreferences.edit().remove("tokens").apply()
        sharedPreferences.edit().remove("json_version").apply()
        sharedPreferences.edit().remove("json_version").apply()
        // restore the saved userId and manufacturer
        sharedPreferences.edit().putString("userId", userId).apply()
        sharedPreferences.edit().putString("manufacturer", manufacturer).apply()
        // Reset tokens
        tokens.clear()
    }

    /**
     * Updates token accepts null tokens to be able to be used by the config method and parse methods of the serverAdapters
     *
     * @param origin that requested the token update
     * @param apiToken
     * @param gameOperation
     * @return true if the token was updated, false if it wasn't.
     */
    fun updateToken(origin: String, apiToken: String?, gameOperation: String?): Boolean {
        // Only the "config" origin may store null tokens; any other origin needs both values
        // non-null, otherwise nothing is changed or saved.
        return if (origin == "config" || (apiToken != null && gameOperation != null)) {
            tokens.apiToken = apiToken
            tokens.gameOperation = gameOperation
            // Saves tokens to shared preferences
            sharedPreferences.edit().putString("tokens", Gson().toJson(tokens)).apply()
            true
        } else {
            false
        }
    }
}
