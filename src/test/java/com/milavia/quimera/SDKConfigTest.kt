/*
 * Tests SDKConfig's state recovery, config fetching with retries, reset and token updates under
 * Robolectric, against a local BackendServer that counts /config requests. SDKConfig state is
 * shared across tests, so setUp reassigns the preferences and clears the tokens, privateDict,
 * configWW and configErrorFlag before each test. tearDown stops that test's server and restores
 * sdkVersion.
 */
package com.milavia.quimera

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.milavia.quimera.backend.models.Events
import com.milavia.quimera.stubs.BackendServer
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SDKConfigTest {
    private val events = listOf(Events("base", "/event", 1, "module", listOf("a"), "443", "https"))
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server and
     * request count.
     */
    private val server = BackendServer("7", events).start()
    /**
     * This is a getter, so it reads whichever preferences setUp last assigned.
     */
    private val prefs get() = SDKConfig.sharedPreferences

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        SDKConfig.context = app
        SDKConfig.sharedPreferences = app.getSharedPreferences("quimera", Context.MODE_PRIVATE)
        SDKConfig.baseUrl = server.baseUrl
        SDKConfig.configErrorFlag = false
        SDKConfig.tokens = Token()
        SDKConfig.privateDict = mutableMapOf()
        SDKConfig.configWW = null
        Error.crashlytic = FirebaseCrashlytics.getInstance()
    }

    @After
    fun tearDown() {
        server.stop()
        // This restores the value that configRetriesThreeTimesThenFails empties, so later tests
        // send a non-empty sdk_v.
        SDKConfig.sdkVersion = "1.1.0"
    }

    @Test
    fun savedStateIsRestoredAndAnEmptyTokensStringSkipped() {
        // A saved privateDict and configWW make recoverState restore instead of fetch. The empty
        // tokens string checks that recoverState keeps the same Token object rather than loading
        // nothing into it.
        prefs.edit().putString("privateDict", """{"user_id":"u1"}""")
            .putString("configWW", """{"json_version":"3","user_id":"u1"}""").putString("tokens", "").commit()
        val tokens = SDKConfig.tokens

        assertTrue(SDKConfig.recoverState())
        assertEquals(mapOf("user_id" to "u1"), SDKConfig.privateDict)
        assertEquals("3", SDKConfig.configWW?.json_version)
        assertSame(tokens, SDKConfig.tokens)
        // Zero requests shows that the restore did not also ask the backend.
        assertEquals(0, server.requests.get())
    }

    @Test
    fun configIsFetchedSavedAndNotAskedAgain() {
        assertTrue(SDKConfig.recoverState())
        val userId = prefs.getString("userId", null)!!
        val apiToken = SDKConfig.tokens.apiToken
        assertEquals(events, SDKConfig.configWW?.events_list)
        // The server answers with jsonVersion "7" and a user id, and config copies both into
        // privateDict and the preferences.
        assertEquals(mapOf("user_id" to userId, "json_version" to "7"), SDKConfig.privateDict)
        assertEquals("7", prefs.getString("json_version", null))
        assertTrue(prefs.getString("tokens", "")!!.contains(apiToken!!))

        // A blank Token shows that the second recoverState reloads the saved tokens from
        // preferences while the request count stays at 1.
        SDKConfig.tokens = Token()
        assertTrue(SDKConfig.recoverState())
        assertEquals(1, server.requests.get())
        assertEquals(apiToken, SDKConfig.tokens.apiToken)
    }

    @Test
    fun configRetriesThreeTimesThenFails() {
        val waits = SDKConfig.attemptTime.copyOf()
        // Zeroed waits keep the retries from sleeping. attemptTime is shared, so the finally block
        // puts the old waits back even when the assertion fails.
        SDKConfig.attemptTime.fill(0)
        // An empty sdk_v makes the stub server answer with status "error", so every attempt fails.
        SDKConfig.sdkVersion = ""
        try {
            assertFalse(SDKConfig.recoverState())
        } finally {
            waits.copyInto(SDKConfig.attemptTime)
        }
        // Attempts 0 through attemptMax make 1 + attemptMax requests, and the failure path never
        // writes privateDict.
        assertEquals(1 + SDKConfig.attemptMax, server.requests.get())
        assertTrue(SDKConfig.configErrorFlag)
        assertFalse(prefs.contains("privateDict"))
    }

    @Test
    fun resetKeepsUserIdAndManufacturer() {
        // The reset wipes every key except userId and manufacturer, which the keys assertion
        // checks.
        prefs.edit().putString("userId", "u1").putString("manufacturer", "acme")
            .putString("privateDict", "{}").putString("configWW", "{}").putString("json_version", "7").commit()
        SDKConfig.updateToken("game", "api", "op")

        SDKConfig.resetSharedPreferencesAndTokens()

        assertEquals(setOf("userId", "manufacturer"), prefs.all.keys)
        assertEquals("u1", prefs.getString("userId", null))
        assertEquals("acme", prefs.getString("manufacturer", null))
        assertEquals("", SDKConfig.tokens.apiToken)
    }

    @Test
    fun updateTokenRefusesNullsUnlessFromConfig() {
        assertTrue(SDKConfig.updateToken("game", "api", "op"))
        assertEquals(mapOf("sdk_v" to "1.1.0", "api_token" to "api", "game_operation" to "op"),
            SDKConfig.tokens.getTokensForLog("1.1.0"))

        // A null api token from a non-config source returns false and leaves both the tokens and
        // their saved copy holding "api".
        assertFalse(SDKConfig.updateToken("game", null, "op2"))
        assertEquals("api", SDKConfig.tokens.apiToken)
        assertTrue(prefs.getString("tokens", "")!!.contains("api"))

        // From "config", nulls are accepted and stored as empty strings, and the saved tokens lose
        // the old values.
        assertTrue(SDKConfig.updateToken("config", null, null))
        assertEquals("", SDKConfig.tokens.gameOperation)
        assertFalse(prefs.getString("tokens", "")!!.contains("op"))

        SDKConfig.updateToken("game", "api", "op")
        // clear empties both tokens, while getTokensForLog still reports whatever version it is
        // given.
        SDKConfig.tokens.clear()
        assertEquals(mapOf("sdk_v" to "1", "api_token" to "", "game_operation" to ""), SDKConfig.tokens.getTokensForLog("1"))
    }
}
