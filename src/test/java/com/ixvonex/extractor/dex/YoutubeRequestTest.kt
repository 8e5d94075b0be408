package com.ixvonex.extractor.dex

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.dex.core.util.CommentParser
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class YoutubeRequestTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        HotFixEntry.init(RuntimeEnvironment.getApplication())
        server.start()
        // server.url("/") ends in a slash; stripping it leaves only scheme, host and port.
        ClientConfig.baseUrl = server.url("/").toString().removeSuffix("/")
        // Clears logs written during init, so events() sees only this test's requests.
        ShadowLog.clear()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun retriesUpToRetryCountAndReports() = runBlocking {
        // With retryCount 2 there are up to three attempts: 500, then a failed retry, then a retry
        // that gets 200.
        reply(500, "e1"); reply(500, "e2"); reply(200, "ok")
        assertEquals("200 ok", send("""{"retryCount":2}"""))
        assertEquals(3, server.requestCount)
        assertEquals("request_begin request_retry request_retry_fail request_retry request_retry_succ request_succ", events())
        ShadowLog.clear()
        // With retryCount 1 both attempts get 500, and the last reply is returned. The count
        // reaches 5 because it adds to the earlier 3.
        reply(500, "e1"); reply(500, "e2")
        assertEquals("500 e2", send("""{"retryCount":1}"""))
        assertEquals(5, server.requestCount)
        assertTrue(events().endsWith("request_retry request_retry_fail request_result"))
        assertTrue(last().contains("code=500"))
    }

    @Test
    fun noRetryFor4xxOfflineOrTimedOutMutation() = runBlocking {
        reply(400, "bad"); reply(403, "denied"); reply(499, "x")
        assertEquals("400 bad", send("""{"retryCount":3}"""))
        assertEquals("403 denied", send("""{"retryCount":3,"cookie":"SID=1"}"""))
        // A 403 on a request that carries a cookie is logged with state=expired.
        assertTrue(last(), last().contains("code=403") && last().contains("state=expired"))
        assertEquals("499 x", send("""{"retryCount":3}"""))
        assertEquals(3, server.requestCount)
        // a mutation is retried unless its response reports a timeout; a query is retried either way
        reply(500, "java.net.SocketTimeoutException: Read timed out")
        // This mutation's reply mentions a timeout, so it is sent once and the count becomes 4.
        // Only the status code is compared.
        assertEquals(500, send("""{"retryCount":1,"operationType":"MUTATION"}""").take(3).toInt())
        reply(500, "boom"); reply(200, "ok")
        // Without a timeout in the body, the mutation is retried and takes both replies.
        assertEquals("200 ok", send("""{"retryCount":1,"operationType":"MUTATION"}"""))
        reply(500, "sockettimeoutexception"); reply(200, "ok")
        assertEquals("200 ok", send("""{"retryCount":1,"operationType":"QUERY"}"""))
        assertEquals(8, server.requestCount)
        // With no active network there is no retry, so the queued 200 stays unconsumed and the
        // count goes up by only one.
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(null)
        reply(500, "down"); reply(200, "ok")
        assertEquals("500 down", send("""{"retryCount":3}"""))
        assertEquals(9, server.requestCount)
    }

    @Test
    fun cancelIsReported() = runBlocking {
        // The one-second header delay keeps the response pending while the job is cancelled.
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS))
        val job = launch(Dispatchers.IO) { send("{}") }
        // Blocks until the request has reached the server, so the cancel lands mid-flight, after
        // request_begin.
        server.takeRequest()
        job.cancelAndJoin()
        // A cancel logs no retry events; the result is reported with type=cancel.
        assertEquals("request_begin request_result", events())
        assertTrue(last(), last().contains("type=cancel"))
    }

    @Test
    fun headersBodyAndTag() = runBlocking {
        repeat(3) { reply(200, "ok") }
        // special headers replace the built ones; a POST keeps its own body; the tag goes on the URL
        Req(HotFixRequestMethod.POST, "own").apply { specialHeader["a"] = "1" }.request2(params("""{"cookie":"SID=1","tag":"t 1"}"""))
        var sent = server.takeRequest()
        assertEquals("/x?key=k&tag=t+1 1 t 1 own", "${sent.path} ${sent.getHeader("a")} ${sent.getHeader("tag")} ${sent.body.readUtf8()}")
        // The elvis makes this null only if both headers are absent.
        assertNull(sent.getHeader("cookie") ?: sent.getHeader("x-youtube-client-name"))
        Req(HotFixRequestMethod.GET, null).request2(params("""{"cookie":"SID=1"}"""))
        sent = server.takeRequest()
        // A GET with a cookie gets the built cookie and client-name headers and sends an empty
        // body.
        assertEquals("GET /x?key=k SID=1 1 0", "${sent.method} ${sent.path} ${sent.getHeader("cookie")} ${sent.getHeader("x-youtube-client-name")} ${sent.bodySize}")
        // a POST without a body gets the built one, music from the music sets
        Req(HotFixRequestMethod.POST, null).request2(params("""{"isMusic":true}"""))
        sent = server.takeRequest()
        // With isMusic set, the built body contains "WEB_REMIX" and the client-name header takes a
        // different value.
        assertEquals("67 true", "${sent.getHeader("x-youtube-client-name")} ${sent.body.readUtf8().contains("\"WEB_REMIX\"")}")
    }

    /**
     * Minimal request with a fixed URL and method. It sets a body only when one is given, so null
     * exercises the built body.
     */
    private class Req(val method: HotFixRequestMethod, val body: String?) : BaseYoutubeRequest() {
        override suspend fun onPreRequest(requestParam: JsonObject) {}
        override suspend fun createRequest(requestParam: JsonObject) = HotFixRequest("https://www.youtube.com/x?key=k", method).apply {
            body?.let { requestBody = HotFixRequest.HotFixRequestBody().apply { bodyJson = it } }
        }
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * Every request is tagged with the same serviceName that send() looks up.
     */
    private fun params(json: String) = CommentParser.parse(json).apply { addProperty("serviceName", "notification.menu") }
    /**
     * Fails with a NullPointerException if no request is registered under that name or if it
     * returns null. Otherwise it yields "code response", for example "500 e2".
     */
    private suspend fun send(json: String) = HotFixEntry.getRequest("notification.menu")!!.request2(params(json))!!.run { "$code $response" }
    private fun logs() = ShadowLog.getLogsForTag("Analytics").map { it.msg }
    private fun events() = logs().joinToString(" ") { it.substringBefore(" ") }
    /**
     * Throws if nothing was logged under "Analytics".
     */
    private fun last() = logs().last()
}
