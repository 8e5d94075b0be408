/*
 * Tests video.detailInfo and video.download end to end against a mock site. watch builds a pbj=1
 * watch page as a four-part JSON array: the player response, with or without streamingData; a
 * continuation; the player sts; and an xsrf token. run starts the site from a path-to-page map,
 * calls the API through HotFixEntry with a URL, passes the holder and server to the checks, and
 * shuts the server down. events reads the multi_analyse lines logged under the Analytics tag, and
 * stored reads three values kept under the URL. The @Before step clears sign info and logs before
 * each test.
 */
package com.ixvonex.extractor.dex

import com.ixvonex.extractor.base.ytb.model.param.IRequestDetailParam
import com.ixvonex.extractor.dex.core.result.ResultHolder
import com.ixvonex.extractor.dex.core.signature.manager.SignManager
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap as Keys
import com.ixvonex.extractor.dex.ytb.parse.bean.video.AnalyseInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoDetail
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VideoApiTest {

    /**
     * The mime type decides whether a format lands in videoList or audioList.
     */
    private fun fmt(mime: String, url: String) = """{"url":"$url","mimeType":"$mime"}"""

    /** A pbj=1 watch page; [formats] null leaves out streamingData. */
    private fun watch(formats: String?, sts: String = "") = """[{"playerResponse":{
        "playabilityStatus":{"status":"${if (formats == null) "LOGIN_REQUIRED\",\"reason\":\"Sign in" else "OK"}"},
        "videoDetails":{"videoId":"v1","title":"Bread"}
        ${if (formats == null) "" else ""","streamingData":{"adaptiveFormats":[$formats]}"""}}},
      {"response":{"contents":{"twoColumnWatchNextResults":{"results":{"results":{"contents":[
        {"itemSectionRenderer":{"contents":[{"continuationItemRenderer":{"continuationEndpoint":
          {"clickTrackingParams":"CP","continuationCommand":{"token":"CT"}}}}]}}]}}}}}},
      {"player":{"sts":"$sts"}},{"xsrf_token":"X\\u003d"}]"""

    /**
     * One video and one audio format; the tests expect each as the single entry of its list.
     */
    private val streams = fmt("video/mp4", "https://m/v.mp4") + "," + fmt("audio/mp4", "https://m/a.m4a")

    /**
     * pages maps a path, without its query, to a body. Any path not in the map gets a 404.
     */
    private fun <T> run(path: String, url: String, pages: Map<String, String>, check: (ResultHolder<T>, MockWebServer) -> Unit) {
        val server = startSite { pages[it] }
        // The cast is unchecked; a wrong T fails only when check reads data.
        @Suppress("UNCHECKED_CAST")
        val holder = runBlocking {
            HotFixEntry.getApi(path)!!.request(object : IRequestDetailParam {
                override val url = url
            })
        } as ResultHolder<T>
        // The server is shut down even when an assertion throws.
        try {
            check(holder, server)
        } finally {
            server.shutdown()
        }
    }

    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("multi_analyse") }

    /**
     * Each key is a prefix followed by the URL, read in the order xsrf token, endpoint, click
     * tracking.
     */
    private fun stored(url: String) =
        listOf(Keys.xsrfTokenPrefix, Keys.endpointPrefix, Keys.CLICK_TRACKING_KEY).map { Keys.getInstance()[it + url] }

    @Before
    fun reset() {
        SignManager.getInstance().setSignInfo(null)
        ShadowLog.reset()
    }

    @Test
    fun detailInfo() = run<VideoDetail>("video.detailInfo", URL, mapOf("/watch" to watch(streams))) { h, server ->
        assertEquals(200, h.code)
        val d = h.data!!
        assertEquals(listOf("Bread", "OK"), listOf(d.title, d.status))
        assertEquals("https://m/v.mp4", d.analyseInfo!!.videoList.single().url)
        assertEquals("https://m/a.m4a", d.analyseInfo!!.audioList.single().url)
        // These are the token, the continuation token and the click-tracking value from the watch
        // page, stored under the URL.
        assertEquals(listOf("X=", "CT", "CP"), stored(URL))
        // The watch page already had streams, so there was no player POST.
        assertEquals(1, server.requestCount)
        assertEquals(listOf("begin", "succ"), events().map { Regex("type=(\\w+)").find(it)!!.groupValues[1] })
    }

    @Test
    fun download() = run<AnalyseInfo>("video.download", URL, mapOf("/watch" to watch(streams))) { h, _ ->
        assertEquals(200, h.code)
        assertEquals(listOf("https://m/v.mp4", "https://m/a.m4a"), (h.data!!.videoList + h.data!!.audioList).map { it.url })
        // download stores none of the three values.
        assertEquals(listOf(null, null, null), stored(URL))
    }

    @Test
    fun fallsBackToSignedPlayerWithPageSts() = run<AnalyseInfo>(
        "video.download", URL,
        mapOf("/watch" to watch(null, "19600"), "/youtubei/v1/player" to """{"streamingData":{"formats":[${fmt("audio/webm", "https://m/p.webm")}]}}""")
    ) { h, server ->
        assertEquals("https://m/p.webm", h.data!!.audioList.single().url)
        // The watch page had no streams, so a second request follows. That POST carries the page's
        // sts 19600 as signatureTimestamp.
        assertTrue(server.takeRequest().path!!.startsWith("/watch?v=v1&pbj=1"))
        val post = server.takeRequest()
        assertEquals("/youtubei/v1/player", post.requestUrl!!.encodedPath)
        val body = post.body.readUtf8()
        assertTrue(body, body.contains("\"videoId\":\"v1\"") && body.contains("\"signatureTimestamp\":19600"))
        val ev = events()
        // ev[1] logs the watch-page failure with its status and reason, and ev[3] logs success by
        // the signed player call.
        assertTrue(ev[1], ev[1].contains("type=fail") && ev[1].contains("by=pc,") && ev[1].contains("status=LOGIN_REQUIRED") && ev[1].contains("msg=Sign in"))
        assertTrue(ev[3], ev[3].contains("type=succ") && ev[3].contains("by=pc.js"))
    }

    @Test
    fun neitherGivesStreams_failureWithFixedSts() = run<VideoDetail>("video.detailInfo", URL, mapOf("/watch" to watch(null))) { h, server ->
        assertEquals(404, h.code)
        server.takeRequest()
        // The page's sts is empty, so the request falls back to 18914.
        assertTrue(server.takeRequest().body.readUtf8().contains("\"signatureTimestamp\":18914"))
        val last = events().last()
        assertTrue(last, last.contains("type=fail") && last.contains("by=pc.js") && last.contains("code=404"))
    }

    @Test
    fun relativeUrlCompletedAgainstBase() = run<VideoDetail>("video.detailInfo", "/watch?v=v1", mapOf("/watch" to watch(streams))) { h, server ->
        assertEquals(200, h.code)
        // The relative URL is requested with pbj=1 and has_verified=1 appended.
        assertEquals("/watch?v=v1&pbj=1&has_verified=1", server.takeRequest().path)
        // The analytics source is the URL completed against the site's base, while stored keys use
        // the URL as given.
        assertTrue(events()[0].contains("source=https://www.youtube.com/watch?v=v1"))
        assertEquals(listOf("X=", "CT", "CP"), stored("/watch?v=v1"))
    }

    companion object {
        /**
         * Only the path /watch is matched by the pages maps; the query is ignored.
         */
        const val URL = "https://www.youtube.com/watch?v=v1"
    }
}
