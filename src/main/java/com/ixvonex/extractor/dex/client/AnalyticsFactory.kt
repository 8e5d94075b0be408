package com.ixvonex.extractor.dex.client

/**
 * Gives the HTTP client the requests are sent with. (Not the analytics logger of
 * dex.analytics, which shares the simple name.)
 */
object AnalyticsFactory {
    fun create(): HttpClient = HttpClient()
}
