/*
 * Classifies the active network by transport through one shared instance, with no state kept
 * between calls.
 */
package com.pridavo.sdk.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkHelper {
    companion object {
        val instance = NetworkHelper()
    }

    /**
     * Transport of the active network: "wifi", "mobile", "ethernet", "other", or "none" when no
     * network is connected.
     */
    fun networkType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Null capabilities, whether there is no active network or it was just lost, give "none".
        // Reading them needs the ACCESS_NETWORK_STATE permission.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Transports are checked in order, so a network that has both Wi-Fi and cellular reports
        // "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
