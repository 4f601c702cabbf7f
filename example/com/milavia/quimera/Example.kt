package com.milavia.quimera

import android.content.Context
import android.os.Looper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.milavia.quimera.backend.models.Events
import com.milavia.quimera.stubs.BackendServer
import com.milavia.quimera.stubs.PlayStoreReferrerService
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import com.milavia.quimera.tools.Tools
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.FutureTask

/** The caller's part, under Robolectric as the Android host: mvn test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        SDKConfig.context = app
        SDKConfig.sharedPreferences = app.getSharedPreferences("quimera", Context.MODE_PRIVATE)
        Error.crashlytic = FirebaseCrashlytics.getInstance()
        val server = BackendServer("1", listOf(Events("https://events.example", "/track", 1, "init", listOf("user_id"), "443", "https"))).start()
        SDKConfig.baseUrl = server.baseUrl

        // The first recoverState finds nothing saved and posts to the stub backend. The second
        // restores what the first saved, so the request count printed next stays at 1.
        println("recoverState (config fetched): ${SDKConfig.recoverState()} - configWW: ${SDKConfig.configWW}")
        println("recoverState (saved state): ${SDKConfig.recoverState()} - requests to the backend: ${server.requests}")
        // A null api token is refused from any source but "config", so this prints false and
        // leaves the tokens unchanged.
        println("updateToken(game, null, op): ${SDKConfig.updateToken("game", null, "op")}")
        println("updateToken(game, api, op): ${SDKConfig.updateToken("game", "api", "op")}")
        println("getTokensForLog: ${SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion)}")
        SDKConfig.resetSharedPreferencesAndTokens()
        println("after resetSharedPreferencesAndTokens: ${SDKConfig.sharedPreferences.all} - tokens: ${SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion)}")
        Error.sendToCrashlytics("example crash report", IllegalStateException("example"))
        Log.logGeneralMsg("a general message")
        Log.logErrorMsg("an error message", null)
        Log.logErrorRecovering("config")
        println("getConnectionType: ${Tools.getConnectionType()}")
        println("getCurrentIP: ${Tools.getCurrentIP()}")

        // By constructor order, 1700000000 and 1700000100 are the click and install-begin times,
        // and 1700000001 and 1700000101 are their server-side counterparts.
        PlayStoreReferrerService("utm_source=example&utm_medium=cpc", 1700000000, 1700000100, 1700000001, 1700000101, "1.1.0").register(app)
        // Both referrer calls block until the Play Store answers on the main looper, so they run on a worker.
        val referrers = FutureTask { "fetchReferrerUrl: ${Tools.fetchReferrerUrl()}\ngetGoogleAdsReferrer: ${Tools.getGoogleAdsReferrer()}" }
        Thread(referrers).start()
        // Robolectric runs main-looper work only when the looper is idled, so this loop is what
        // lets the worker finish; unlike ToolsTest's onWorker, it has no deadline.
        while (!referrers.isDone) shadowOf(Looper.getMainLooper()).idle()
        println(referrers.get())
        server.stop()
    }
}
