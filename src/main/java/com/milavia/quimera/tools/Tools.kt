/*
 * Gathers device and install information: Play install referrer data as a query string, the active
 * network transport and a non-loopback IP address. Both referrer methods open an
 * InstallReferrerClient with SDKConfig.context. Their listener callbacks write a @Volatile field,
 * and the calling thread spins until that field is non-empty. For a call to return, the callbacks
 * must be delivered on a thread other than the one that is waiting.
 */
package com.milavia.quimera.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.RemoteException

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.milavia.quimera.SDKConfig

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

object Tools {

    @Volatile internal var referrerUrl = ""

    /**
     * Result slot for getGoogleAdsReferrer, shared the same way between its callbacks and its wait
     * loop.
     */
    @Volatile private var url = ""

    /**
     * Returns a query string built from the referrer details, or "-" when the service disconnects,
     * setup returns a code other than OK, or reading throws RemoteException.
     */
    fun fetchReferrerUrl(): String {

        // Reset first because the wait below ends on any non-empty value, so a leftover result
        // would return at once.
        referrerUrl = ""

        fun getReferrerDetails(referrerClient: InstallReferrerClient) {
            try {
                val installReferrer = referrerClient.installReferrer
                var url = ""
                try {
                    // The raw referrer string follows "?" directly, with no installReferrer= key
                    // as getGoogleAdsReferrer adds.
                    url = "?" + installReferrer.installReferrer
                    url += "&referrerClickTimestampSeconds=" + installReferrer.referrerClickTimestampSeconds
                    url += "&referrerClickTimestampServerSeconds=" + installReferrer.referrerClickTimestampServerSeconds
                    url += "&installBeginTimestampSeconds=" + installReferrer.installBeginTimestampSeconds
                    url += "&installBeginTimestampServerSeconds=" + installReferrer.installBeginTimestampServerSeconds
                    url += "&installVersion=" + installReferrer.installVersion
                } catch (exp: Exception){
                    Log.logErrorMsg("Exception recovering install referrer", exp)
                    Error.sendToCrashlytics("Exception recovering install referrer", exp)
                }

                referrerUrl = url;
                Log.logGeneralMsg("GCLID OK -> $referrerUrl")
            } catch (e: RemoteException) {
                e.printStackTrace()
                // "-" is non-empty, so it also ends the wait in fetchReferrerUrl.
                referrerUrl = "-"
            } finally {
                // The connection is closed whether reading succeeded or threw RemoteException.
                referrerClient.endConnection()
            }
        }

        // Load of install referrer
        val referrerClient = InstallReferrerClient.newBuilder(SDKConfig.context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerServiceDisconnected() {
                referrerUrl = "-"
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // OK reads the details; any other code ends the wait as a remote failure ("-").
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established
                        getReferrerDetails(referrerClient)
                    }
                    else -> referrerUrl = "-"
                }
            }
        })

        // Spins on the calling thread until a callback stores a non-empty value.
        while (referrerUrl.isEmpty()) { }

        return referrerUrl
    }

    /**
     * Method to get a human readable description of the connection type
     */
    fun getConnectionType(): String {
        val cm = SDKConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
        if (networkCapabilities != null) {
            // Transports are checked in the order cellular, Wi-Fi, Ethernet, so a network with
            // both cellular and Wi-Fi reports MOBILE DATA. No active network, or any other
            // transport, yields an empty string.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "MOBILE DATA"
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "WIFI"
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ETHERNET"
            }
        }
        return ""
    }

    /**
     * Obtiene la IP LAN
     */
    @Throws(SocketException::class)
    fun getCurrentIP(): String {
        // Returns the first non-loopback address in enumeration order, IPv4 or IPv6, from any
        // interface without checking whether it is up. If none is found, the result is empty.
        val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (networkInterface in interfaces) {
            val addresses: List<InetAddress> = Collections.list(networkInterface.getInetAddresses())
            for (inetAddress in addresses) {
                if (!inetAddress.isLoopbackAddress()) {
                    return inetAddress.hostAddress
                }
            }
        }

        return ""
    }

    /**
     * Efectúa peticion al cliente de Google Play
     *
     * return: String con la información del referrer de Google Ads o cadena vacía en caso
     * de no encontrarse información del referrer en el Play.
     */
    fun getGoogleAdsReferrer(): String {

        // Cleared so the wait loop only ends on a value set by this call's callbacks.
        url = ""

        Log.logGeneralMsg("Trying to retrieve GCLID")

        // Declare referrer client to Play Store
        val referrerClient = InstallReferrerClient.newBuilder(SDKConfig.context).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerServiceDisconnected() {
                // Disconnected: error code 4
                url = "4";
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    // Failures store one-character codes: "1" not supported, "2" service
                    // unavailable, "3" remote or other error, "4" disconnected.
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        // API not available on the current Play Store app.
                        Log.logGeneralMsg("GCLID FEATURE_NOT_SUPPORTED")
                        url = "1";
                    }

                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Connection established. A remote failure while reading ends the wait
                        // like any other failed setup.
                        val response = try {
                            referrerClient.installReferrer
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                            url = "3"
                            return
                        }

                        // Example: a referrer utm_source=x gives
                        // ?installReferrer=utm_source=x&referrerClickTimestampSeconds=… followed
                        // by the other timestamps and installVersion.
                        var temp_url = "?installReferrer=${response.installReferrer}"

                        temp_url += "&referrerClickTimestampSeconds=${response.referrerClickTimestampSeconds}"
                        temp_url += "&referrerClickTimestampServerSeconds=${response.referrerClickTimestampServerSeconds}"
                        temp_url += "&installBeginTimestampSeconds=${response.installBeginTimestampSeconds}"
                        temp_url += "&installBeginTimestampServerSeconds=${response.installBeginTimestampServerSeconds}"
                        temp_url += "&installVersion=${response.installVersion}"

                        Log.logGeneralMsg("GCLID OK -> ${temp_url}")

                        url = temp_url
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // Connection couldn't be established.
                        Log.logGeneralMsg("GCLID SERVICE_UNAVAILABLE")
                        url = "2";
                    }
                    else -> {
                        // algo anda mal
                        Log.logGeneralMsg("GCLID -- SOMETHING WHEN WRONG")
                        url = "3";
                    }
                }
            }
        })

        // The loop ends once a callback has set url; the connection is then closed on every path.
        while (url.isEmpty()) {}
        referrerClient.endConnection()

        // Every failure code is one character, while a success string is longer because it starts
        // with "?installReferrer=". Length 1 therefore marks a failure, and the caller gets an
        // empty string.
        if (url.length == 1) {
            url = ""
        }

        return url
    }
}
