/*
 * Checks the home feed services against a mock site that serves built browse pages. It covers the
 * bodies and headers of home.featured and home.browse requests, the items and tracking events
 * parsed from a rich grid, the continuation flow, and the cached home page. Each test changes the
 * served page by reassigning the variable its site lambda reads, so the next request gets the new
 * page. The private builders write the JSON: vid writes a video with a one-entry menu, cont a
 * continuation, shelf a rich shelf, grid a first page, and more a continuation page.
 */
package com.ixvonex.extractor.dex

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.hotfix.youtube.config.client.context.ClientConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFeedTest {

    @Test
    fun featuredGridAndContinuation() = runBlocking {
        // A radio item with playlist RD, whose id appears last in the content ids.
        val mix = """{"richItemRenderer":{"content":{"radioRenderer":{"playlistId":"RD","navigationEndpoint":{"watchEndpoint":{"videoId":"a"}}}}}}"""
        // Nine videos, a shelf holding s, the radio, and continuation token N2. The content ids
        // leave out the shelf's video s.
        var page = grid(vid("a"), vid("b"), vid("c"), vid("d"), vid("e"), shelf("s"), vid("f"), vid("g"), vid("h"), vid("i"), mix, cont("N2"))
        // The lambda reads page when it is called, so reassigning page below changes what later
        // requests get.
        val server = startSite { page }
        val first = host("home.featured", "{}")
        // The first request has no cookie, sends browseId FEwhat_to_watch, and includes a
        // consentBumpParams key.
        assertEquals("FEwhat_to_watch true", sent(server, null).run { "${str("browseId")} ${has("consentBumpParams")}" })
        assertEquals("a b c d e f g h i RD", ids(first))
        // The first video's endPoint is the add object of its menu's service endpoint, and the
        // chip text becomes the first tab title.
        assertEquals("""{"v":"a"} All""", first.str("data.content.0.optionList.0.endPoint") + " " + first.str("data.tabList.0.title"))
        val events = first.getAsJsonObject("data").getAsJsonObject("params").getAsJsonObject("events")
        // four to a row; the shelf takes row 2, so the grid's third row moves to row 3
        assertEquals("Ta 0,0 Tb 1,0 Tc 2,0 Td 3,0 Te 0,1 S -1,2 Ts 0,2 Tf 1,1 Tg 2,1 Th 3,1 Ti 0,3", items(events))
        // fromHome is false because no cached home page was used. rid comes from the GetHome_rid
        // tracking param, trackingParams from the page root, and rootParams from the grid.
        assertEquals("false R ROOT G", listOf("fromHome", "rid", "trackingParams", "rootParams").joinToString(" ") { events.str(it) })
        // The event params gather the chip, menu and logo tracking values.
        assertTrue(events.getAsJsonArray("params").map { it.asString }.containsAll(listOf("CHIP", "Ma", "LOGO")))
        val nextPage = first.str("data.params.nextPage")
        // nextPage is JSON text pairing the continuation token with its endpoint's
        // clickTrackingParams.
        assertEquals("""{"continuation":"N2","clickTrackingParams":"CN2"}""", nextPage)

        page = more(vid("j"), cont("N3"))
        // nextPage goes back as a JSON string value, and the cookie is sent with the request.
        val next = host("home.featured", """{"cookie":"SID=1","nextPage":${JsonPrimitive(nextPage)}}""")
        val body = sent(server, "SID=1")
        // The continuation body carries the token, the click tracking from nextPage, and an
        // originalUrl in the client context.
        assertEquals("N2 CN2 https://www.youtube.com/", listOf("continuation", "context.clickTracking.clickTrackingParams", "context.client.originalUrl").joinToString(" ") { body.str(it) })
        assertEquals("j", ids(next))
        assertEquals("""{"continuation":"N3","clickTrackingParams":"CN3"}""", next.str("data.params.nextPage"))
        // the first page's positions are replayed (shelf items cached at column -1)
        val replayed = items(next.getAsJsonObject("data").getAsJsonObject("params").getAsJsonObject("events"))
        assertTrue(replayed, replayed.startsWith("Ta 0,0 Tb 1,0 Tc 2,0 Td 3,0 Te 0,1 S -1,2 Ts -1,2"))
        // and every first-page menu's tracking, the shelf's too
        assertEquals("Ma Mb Mc Md Me Ms Mf Mg Mh Mi Mj", next.getAsJsonObject("data").getAsJsonObject("params")
            .getAsJsonObject("events").getAsJsonArray("params").joinToString(" ") { it.asString })

        // A page without a continuation ends the feed, so home.featured returns an empty nextPage.
        page = more(vid("k"))
        val last = host("home.featured", """{"nextPage":${JsonPrimitive(next.str("data.params.nextPage"))}}""")
        assertEquals("k ", ids(last) + " " + last.str("data.params.nextPage"))
        server.shutdown()
    }

    @Test
    fun browsePagesStoreLogoCsnAndVisitor() = runBlocking {
        var page = grid(vid("a"), """{"richItemRenderer":{"content":{"radioRenderer":{}}}}""", cont("N2"))
        val server = startSite { page }
        val first = host("home.browse", """{"cookie":"SID=1"}""")
        // home.browse sends a graftUrl in the client context, along with the cookie from params.
        assertEquals("https://www.youtube.com/", sent(server, "SID=1").str("context.client.graftUrl"))
        // The radio item without a playlistId gives no content entry, so only video a is listed.
        assertEquals("a Ca", ids(first) + " " + first.str("data.content.0.optionList.0.trackingParams"))
        val nextPage = first.str("data.params.nextPage")
        assertEquals("""{"continuation":"N2","clickTrackingParams":"CN2"}""", nextPage)
        val map = YoutubeParamsMap.getInstance()
        // Parsing the first page stores the logo's endpoint and tracking, and the csn, in the
        // shared YoutubeParamsMap.
        assertEquals("""{"browseEndpoint":{"browseId":"FE"}} LOGO CSN""",
            listOf(YoutubeParamsMap.LOGO_ENDPOINT, YoutubeParamsMap.LOGO_TRACKING_PARAMS, YoutubeParamsMap.CSN).joinToString(" ") { "${map[it]}" })

        page = more(vid("j"))
        val next = host("home.browse", """{"nextPage":${JsonPrimitive(nextPage)}}""")
        // The continuation request's visitor header is the first page's visitorData, VIS.
        assertEquals("VIS", server.takeRequest().getHeader("x-goog-visitor-id"))
        // Unlike home.featured, home.browse gives nextPage {} once no continuation is left.
        assertEquals("j {}", ids(next) + " " + next.str("data.params.nextPage"))

        val parser = HotFixEntry.getParser("home.browse")!!
        // The parser also reads a page embedded in HTML as ytInitialData.
        assertEquals("h", ids(parser.parse(params("home.browse", "{}"), "<html><script>var ytInitialData = ${grid(vid("h"))};</script>")!!))
        // HTML without ytInitialData yields code -100000.
        assertEquals("-100000", parser.parse(params("home.browse", "{}"), "<html></html>")!!.str("code"))
        // Removes the visitor id stored in the shared header config, so later tests start without
        // it.
        ClientConfig.getHeaderConfig().getAsJsonObject("common").remove("x-goog-visitor-id")
        server.shutdown()
    }

    @Test
    fun cachedHomePageIsServedOnce() = runBlocking {
        val server = startSite { grid(vid("net"), cont("N")) }
        val map = YoutubeParamsMap.getInstance()
        // A stored HOME_RESPONSE answers the next home.featured call without reaching the site and
        // marks it fromHome. It is used once, so the following call goes to the site.
        map[YoutubeParamsMap.HOME_RESPONSE] = grid(vid("kept"), cont("N"))
        val cached = host("home.featured", "{}")
        assertEquals("kept true 0", "${ids(cached)} ${cached.str("data.params.events.fromHome")} ${server.requestCount}")
        val fetched = host("home.featured", "{}")
        assertEquals("net false 1", "${ids(fetched)} ${fetched.str("data.params.events.fromHome")} ${server.requestCount}")
        // home.browse takes the same cache, without marking fromHomePage
        map[YoutubeParamsMap.HOME_RESPONSE] = "cached"
        // request2 returns the cached text as its response, leaves params without fromHomePage,
        // and sends nothing to the site, so requestCount stays 1.
        val p = params("home.browse", "{}")
        assertEquals("cached", HotFixEntry.getRequest("home.browse")!!.request2(p)!!.response)
        assertNull(p.get("fromHomePage"))
        assertEquals(1, server.requestCount)
        server.shutdown()
    }

    /**
     * Takes the next request the site got and asserts the browse path and cookie header. A null
     * cookie means the header must be absent, since both print as null. Returns the request's JSON
     * body.
     */
    private fun sent(server: MockWebServer, cookie: String?): JsonObject {
        val request = server.takeRequest()
        assertEquals("/youtubei/v1/browse?key= $cookie", "${request.path} ${request.getHeader("cookie")}")
        return JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    private fun ids(result: JsonObject) = result.getAsJsonObject("data").getAsJsonArray("content").joinToString(" ") { it.str("id") }
    /**
     * Each event item is written as its trackingParams, then column,row.
     */
    private fun items(events: JsonObject) = events.getAsJsonArray("items").joinToString(" ") { "${it.str("trackingParams")} ${it.str("column")},${it.str("row")}" }

    /**
     * A rich item with tracking T<id>, whose menu has tracking M<id> and one service endpoint with
     * clickTrackingParams C<id> and an add object.
     */
    private fun vid(id: String) = """{"richItemRenderer":{"trackingParams":"T$id","content":{"videoRenderer":{"videoId":"$id",
        "menu":{"menuRenderer":{"trackingParams":"M$id","items":[{"menuServiceItemRenderer":{"serviceEndpoint":{"clickTrackingParams":"C$id","add":{"v":"$id"}}}}]}}}}}}"""
    /**
     * A continuation entry with token <token> and clickTrackingParams C<token>.
     */
    private fun cont(token: String) = """{"continuationItemRenderer":{"continuationEndpoint":{"clickTrackingParams":"C$token","continuationCommand":{"token":"$token"}}}}"""
    /**
     * A rich shelf with tracking S that holds one video.
     */
    private fun shelf(id: String) = """{"richSectionRenderer":{"content":{"richShelfRenderer":{"trackingParams":"S","contents":[${vid(id)}]}}}}"""
    private fun more(vararg items: String) = """{"onResponseReceivedActions":[{"appendContinuationItemsAction":{"continuationItems":[${items.joinToString(",")}]}}]}"""
    /**
     * A first page with rid R, csn CSN, visitorData VIS, root tracking ROOT, grid tracking G, one
     * chip CHIP, and a logo LOGO whose browseId is FE.
     */
    private fun grid(vararg items: String) = """{"responseContext":{"serviceTrackingParams":[{"params":[{"key":"GetHome_rid","value":"R"}]}],
        "webResponseContextExtensionData":{"ytConfigData":{"csn":"CSN","visitorData":"VIS"}}},"trackingParams":"ROOT",
        "contents":{"twoColumnBrowseResultsRenderer":{"tabs":[{"tabRenderer":{"content":{"richGridRenderer":{"trackingParams":"G",
        "header":{"feedFilterChipBarRenderer":{"contents":[{"chipCloudChipRenderer":{"text":{"runs":[{"text":"All"}]},"trackingParams":"CHIP"}}]}},
        "contents":[${items.joinToString(",")}]}}}}]}},
        "topbar":{"desktopTopbarRenderer":{"logo":{"topbarLogoRenderer":{"trackingParams":"LOGO","endpoint":{"browseEndpoint":{"browseId":"FE"}}}}}}}"""
}
