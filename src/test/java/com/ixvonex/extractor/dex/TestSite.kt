package com.ixvonex.extractor.dex

import com.ixvonex.extractor.dex.core.parse.FeatureFlags
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig
import com.ixvonex.extractor.dex.ytb.featured.TrackingCache
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment

/**
 * Starts the module as the host does, with a MockWebServer standing in for the site: [page]
 * gives the text for a request's path, or null for a 404.
 */
fun startSite(page: (path: String) -> String?): MockWebServer {
    HotFixEntry.init(RuntimeEnvironment.getApplication())
    YoutubeParamsMap.getInstance().clear()
    TrackingCache.trackingParams().clear()
    TrackingCache.positions().clear()
    FeatureFlags.reset()
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            page(request.requestUrl!!.encodedPath)?.let { MockResponse().setBody(it) }
                ?: MockResponse().setResponseCode(404)
    }
    server.start()
    ClientConfig.baseUrl = server.url("/").toString().removeSuffix("/")
    return server
}
