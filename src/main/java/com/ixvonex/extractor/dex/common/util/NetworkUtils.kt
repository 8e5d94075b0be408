/*
 * Checks connectivity through HotFixEntry.context, so HotFixEntry.init must have run first.
 */
package com.ixvonex.extractor.dex.common.util

import android.content.Context
import android.net.ConnectivityManager
import com.ixvonex.extractor.dex.HotFixEntry

object NetworkUtils {

    /**
     * Whether the context given to HotFixEntry.init has a connected network.
     */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(): Boolean {
        // Gives false when the service is not a ConnectivityManager.
        val manager = HotFixEntry.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
