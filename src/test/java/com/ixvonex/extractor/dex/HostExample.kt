package com.ixvonex.extractor.dex

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.param.IRequestDetailParam
import com.ixvonex.extractor.dex.core.util.CommentParser
import com.ixvonex.extractor.dex.core.util.JsonUtils
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Plays the host app: `mvn -B test -Dtest=HostExample -Dservice=... -Dparams='{...}'` and either
 * `-Dbody=page` (the host fetched the page) or `-Dsite=folder` (MockWebServer stands in for the
 * site, answering each request with the file at its path). Prints the module's log lines, the
 * requests the site got and the result.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() = runBlocking {
        ShadowLog.stream = System.out
        HotFixEntry.init(RuntimeEnvironment.getApplication())
        val service = System.getProperty("service").orEmpty()
        val params = CommentParser.parse(System.getProperty("params"))
        params.addProperty("serviceName", service)
        val server = System.getProperty("site")?.let { site ->
            startSite { path -> File(site, path).takeIf { it.isFile }?.readText() }
        }
        val result = try {
            val api = HotFixEntry.getApi(service)
            if (api != null) {
                val holder = api.request(object : IRequestDetailParam {
                    override val url = JsonUtils.getString(params, "url")
                })
                gson.toJsonTree(holder)
            } else {
                val response = HotFixEntry.getRequest(service)?.request2(params)
                val body = response?.response ?: File(System.getProperty("body")).readText()
                // A failed request reaches no parser: the host gets its code and text.
                if (response != null && !response.isSuccessful) {
                    JsonObject().apply { addProperty("code", response.code); addProperty("response", body) }
                } else {
                    // notification.comment has no parser: the host gets the site's response.
                    HotFixEntry.getParser(service)?.parse(params, body)
                        ?: JsonObject().apply { addProperty("response", body) }
                }
            }
        } finally {
            server?.let { printRequests(it) }
        }
        println("== result\n" + gson.toJson(result))
    }

    private fun printRequests(server: MockWebServer) {
        repeat(server.requestCount) {
            val request = server.takeRequest()
            println("== request ${request.method} ${request.path}")
            request.headers.forEach { (name, value) -> println("$name: $value") }
            request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { println(it) }
        }
        server.shutdown()
    }

    companion object {
        private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    }
}
