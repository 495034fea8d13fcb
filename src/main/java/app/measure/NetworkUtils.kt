/*
 * Answers from ConnectivityManager's active network, which needs the ACCESS_NETWORK_STATE
 * permission. With no active network, both methods return false.
 */
package app.measure

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // Only Wi-Fi counts here, so mobile data or Ethernet gives false.
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }
}
