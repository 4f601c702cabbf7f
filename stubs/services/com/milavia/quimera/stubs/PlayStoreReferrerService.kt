// Stand-in for the Play Store's install-referrer service, a device service that isn't here: a binder
// that answers the installreferrer client with the values it was given, registered with Robolectric
// as the com.android.vending service that the client binds to.
package com.milavia.quimera.stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

open class PlayStoreReferrerService(
    private val installReferrer: String,
    private val referrerClickTimestampSeconds: Long,
    private val installBeginTimestampSeconds: Long,
    private val referrerClickTimestampServerSeconds: Long,
    private val installBeginTimestampServerSeconds: Long,
    private val installVersion: String,
) : IGetInstallReferrerService.Stub() {

    /**
     * Ignores the request bundle and gives every caller the same answer, with google_play_instant
     * always false; the Play Store answers for the package named in the request.
     */
    override fun c(request: Bundle): Bundle = Bundle().apply {
        putString("install_referrer", installReferrer)
        putLong("referrer_click_timestamp_seconds", referrerClickTimestampSeconds)
        putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds)
        putLong("referrer_click_timestamp_server_seconds", referrerClickTimestampServerSeconds)
        putLong("install_begin_timestamp_server_seconds", installBeginTimestampServerSeconds)
        putString("install_version", installVersion)
        putBoolean("google_play_instant", false)
    }

    /** Installs the Play Store package and binds its referrer service to this binder. */
    fun register(app: Application) {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = component.packageName
            longVersionCode = 80837300
        })
        packageManager.addServiceIfNotPresent(component)
        packageManager.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(component, this)
        // Android does not call onServiceDisconnected on unbind; Robolectric does unless told not to.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }
}
