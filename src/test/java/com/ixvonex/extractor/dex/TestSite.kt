package com.ixvonex.extractor.dex

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.parse.FeatureFlags
import com.ixvonex.extractor.dex.core.util.CommentParser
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

/** The params the host passes: [json] with the service's name. */
fun params(service: String, json: String): JsonObject =
    CommentParser.parse(json).apply { addProperty("serviceName", service) }

/** The host's flow for a service with a dex request: request2 fetches the page, the parser parses it. */
suspend fun host(service: String, json: String): JsonObject {
    val p = params(service, json)
    return HotFixEntry.getParser(service)!!.parse(p, HotFixEntry.getRequest(service)!!.request2(p)!!.response!!)!!
}

/** The element at a dotted path such as "data.content.0.id". */
fun JsonElement.at(path: String): JsonElement =
    path.split(".").fold(this) { e, key -> if (e.isJsonArray) e.asJsonArray[key.toInt()] else e.asJsonObject[key] }

/** The text at a dotted path: a primitive as its text, anything else as its JSON. */
fun JsonElement.str(path: String): String = at(path).let { if (it.isJsonPrimitive) it.asString else it.toString() }
