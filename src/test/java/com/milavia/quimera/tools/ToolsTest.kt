/*
 * Tests Tools' referrer lookups, connection type, IP, crash reporting and log lines under
 * Robolectric, using the stub Play Store referrer service and the stub Crashlytics that writes to
 * ShadowLog. The referrer calls block while the main looper delivers their binder callbacks, so
 * they go through onWorker. onWorker runs each call on a daemon thread and idles the main looper
 * until the call finishes or ten seconds pass.
 */
package com.milavia.quimera.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.stubs.PlayStoreReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SDKConfig.context = app
        Error.crashlytic = FirebaseCrashlytics.getInstance()
    }

    /** Runs a blocking Tools call on a worker thread while the main looper runs its callbacks. */
    private fun onWorker(call: () -> String): String {
        val task = FutureTask(call)
        // The thread is a daemon, so a call that never returns cannot keep the JVM alive after the
        // test.
        Thread(task).apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // A short sleep between idles gives the worker time to post its next callback instead
            // of the loop spinning.
            Thread.sleep(5)
        }
        // The zero timeout makes a call still running at the deadline throw TimeoutException
        // instead of hanging the test.
        return task.get(0, TimeUnit.SECONDS)
    }

    @Test
    fun referrerQueriesFromThePlayStore() {
        PlayStoreReferrerService("utm_source=ads", 11, 12, 13, 14, "2.0").register(app)
        // The constructor's 11, 12, 13 and 14 are the click, install-begin, click-server and
        // install-begin-server times. The expected query lists them in a different order, so a
        // swapped pair shows up as a mismatch.
        val times = "referrerClickTimestampSeconds=11&referrerClickTimestampServerSeconds=13" +
            "&installBeginTimestampSeconds=12&installBeginTimestampServerSeconds=14&installVersion=2.0"

        // Both results start with "?": fetchReferrerUrl puts the raw referrer first, and
        // getGoogleAdsReferrer puts the same referrer under installReferrer=.
        assertEquals("?utm_source=ads&$times", onWorker { Tools.fetchReferrerUrl() })
        // Repeated: a wait that ends before the answer is built loses a race, not every call.
        repeat(3) { assertEquals("?installReferrer=utm_source=ads&$times", onWorker { Tools.getGoogleAdsReferrer() }) }
    }

    @Test
    fun referrerWithoutPlayStoreEndsAsAFailure() {
        // With no Play Store registered, the two calls fail differently: "-" from fetchReferrerUrl
        // and an empty string from getGoogleAdsReferrer.
        assertEquals("-", onWorker { Tools.fetchReferrerUrl() })
        assertEquals("", onWorker { Tools.getGoogleAdsReferrer() })
    }

    @Test
    fun referrerServiceFailingRemotelyEndsAsAFailure() {
        object : PlayStoreReferrerService("", 0, 0, 0, 0, "") {
            /**
             * A RemoteException from the binder must end in the same failure values as a missing
             * service.
             */
            override fun c(request: Bundle): Bundle = throw RemoteException("referrer service failed")
        }.register(app)

        assertEquals("-", onWorker { Tools.fetchReferrerUrl() })
        assertEquals("", onWorker { Tools.getGoogleAdsReferrer() })
    }

    @Test
    fun connectionTypeForWifiAndNoNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network is given Wi-Fi capabilities, reported as "WIFI". Once the default
        // network is marked inactive, the result is an empty string.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        assertEquals("WIFI", Tools.getConnectionType())

        shadowOf(cm).setDefaultNetworkActive(false)
        assertEquals("", Tools.getConnectionType())
    }

    @Test
    fun currentIpIsNoLoopbackAddress() {
        val ip = Tools.getCurrentIP()
        // Whether a non-loopback address exists depends on the host, so the test expects an IP
        // exactly when the machine has one.
        val anyOther = NetworkInterface.networkInterfaces().flatMap { it.inetAddresses() }.anyMatch { !it.isLoopbackAddress }
        assertEquals(anyOther, ip.isNotEmpty())
        if (ip.isNotEmpty()) assertFalse(InetAddress.getByName(ip).isLoopbackAddress)
    }

    @Test
    fun crashReportsWithAndWithoutException() {
        Error.sendToCrashlytics("boom", IllegalStateException("bad state"))
        Error.sendToCrashlytics("no exception", null)
        // Without an exception, one is built from the message, so every call records an exception.
        // A null message writes no log line of its own.
        Error.sendToCrashlytics(null, null)

        assertEquals(listOf("boom", "recordException: java.lang.IllegalStateException: bad state", "no exception",
            "recordException: java.lang.Exception: no exception", "recordException: java.lang.Exception"),
            ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.msg })
    }

    @Test
    fun logLinesCarryTheVersionTagAndTheNullResponseNotice() {
        Log.logResponseMsg("http://backend/config", null)
        // The expected text shows attempt 2 announced as a 10-second wait, and both lines are
        // logged under a tag that carries the version.
        Log.logErrorNewAttemptWait("config", 2)

        assertEquals(listOf("URL: {http://backend/config} -> RESPONSE: There is no response from quimera backend",
            "Error detected on config -  waiting for retry in  10  seconds"),
            ShadowLog.getLogsForTag("Quimera 1.1.0 - ").map { it.msg })
    }
}
