// A plain stand-in for the host app's analytics, which is not part of this module: it logs each
// event with its properties instead of sending it.
package com.ixvonex.extractor.dex.analytics

import android.util.Log

object AnalyticsFactory {

    val logger = EventLogger()

    class EventLogger {

        fun log(name: String, vararg properties: Pair<String, String>) {
            Log.i("Analytics", "$name ${properties.joinToString(", ") { "${it.first}=${it.second}" }}")
        }
    }
}
