/*
 * Holds the API token and game-operation value; both getters turn null into an empty string, and
 * clear resets them.
 */
package com.milavia.quimera.tools

class Token {
    var apiToken: String? = null
        get() = field ?: ""


    var gameOperation: String? = null
        get() = field ?: ""


    fun clear () {
        this.apiToken = null
        this.gameOperation = null
    }

    /**
     * Map for log output; unset values appear as empty strings.
     */
    fun getTokensForLog(sdk_v: String): Map<String,String> {
        return mutableMapOf(
            "sdk_v" to sdk_v,
            "api_token" to (apiToken?:""),
            "game_operation" to (gameOperation?:"")
        )
    }
}
