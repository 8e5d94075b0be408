/*
 * Builds synthetic channel pages, HTML holding a "var ytInitialData = …;" script assembled from
 * small JSON fragment helpers, and runs them through the "channel.home" parser. channelHome checks
 * the header fields, the tab list and the shelf list taken from the featured tab.
 * redirectFollowedOnceThenRefused serves pages by path through startSite. It checks that a
 * navigateAction redirect is fetched once, that a second redirect is refused, and that a failed
 * redirect does not block the next one. Each case is also traced through the "Analytics" log.
 */
package com.ixvonex.extractor.dex.channel.tab

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.HotFixEntry
import com.ixvonex.extractor.dex.core.parse.FeatureFlags
import com.ixvonex.extractor.dex.startSite
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelPageParserTest {

    private fun page(data: String) = "<script>var ytInitialData = $data;</script>"
    private fun url(u: String) = """{"commandMetadata":{"webCommandMetadata":{"url":"$u"}}}"""
    /**
     * content is spliced in raw, so callers pass it with a leading comma.
     */
    private fun tab(u: String, content: String = "") =
        """{"tabRenderer":{"title":"T","endpoint":${url(u)}$content}}"""
    private fun section(s: String) = """{"itemSectionRenderer":{"contents":[$s]}}"""
    /**
     * list picks the renderer key, such as horizontalListRenderer or
     * expandedShelfContentsRenderer, that holds the shelf's items.
     */
    private fun shelf(u: String, list: String, items: String) =
        section("""{"shelfRenderer":{"endpoint":${url(u)},"content":{"$list":{"items":[$items]}}}}""")
    /**
     * Yields a bare "contents" property rather than an object, so callers splice it inside braces
     * beside the header.
     */
    private fun tabs(vararg t: String) = """"contents":{"twoColumnBrowseResultsRenderer":{"tabs":[${t.joinToString()}]}}"""
    /**
     * A page whose only data is a navigateAction pointing to `to`.
     */
    private fun redirect(to: String) =
        page("""{"onResponseReceivedActions":[{"navigateAction":{"endpoint":{"commandMetadata":{"webCommandMetadata":{"url":"$to"}},"browseEndpoint":{"browseId":"UC9"}}}}]}""")

    /**
     * Builds the params the parser needs and runs the parse inside runBlocking. The !! fails if
     * "channel.home" is not registered or the parse returns null.
     */
    private fun parse(channelUrl: String, body: String) = runBlocking {
        val params = JsonObject().apply { addProperty("serviceName", "channel.home"); addProperty("channelUrl", channelUrl) }
        HotFixEntry.getParser("channel.home")!!.parse(params, body)!!
    }

    private fun JsonObject.list(key: String, f: (JsonObject) -> String) =
        getAsJsonArray(key).map { f(it.asJsonObject) }

    @Test
    fun channelHome() {
        HotFixEntry.init(RuntimeEnvironment.getApplication())
        // Starts from FeatureFlags' reset state so flags left by other tests do not change the
        // result.
        FeatureFlags.reset()
        val unsub = """"onUnsubscribeEndpoints":[{"signalServiceEndpoint":{"actions":[{"openPopupAction":{"popup":{"confirmDialogRenderer":{"confirmButton":{"buttonRenderer":{"serviceEndpoint":{"clickTrackingParams":"uc","commandMetadata":{"webCommandMetadata":{"apiUrl":"/unsub"}},"unsubscribeEndpoint":{"channelIds":["UC1"]}}}}}}}}]}}]"""
        val header = """"header":{"c4TabbedHeaderRenderer":{"channelId":"UC1","title":"One",
            "avatar":{"thumbnails":[{"url":"//a/s"},{"url":"//a/l"}]},"banner":{"thumbnails":[{"url":"https://b"}]},
            "subscriberCountText":{"simpleText":"1K"},"subscribeButton":{"subscribeButtonRenderer":{"subscribed":true,
            "onSubscribeEndpoints":[{"clickTrackingParams":"sc","commandMetadata":{"webCommandMetadata":{"apiUrl":"/sub"}}}],$unsub}}}},
            "metadata":{"channelMetadataRenderer":{"description":"Hi"}}"""
        // The featured tab's content has four sections: a featured-content renderer whose title
        // runs "Li" and "ve" join to "Live", then shelves for videos, playlists and channels.
        val featured = ""","content":{"sectionListRenderer":{"contents":[""" + listOf(
            section("""{"channelFeaturedContentRenderer":{"title":{"runs":[{"text":"Li"},{"text":"ve"}]},"items":[{"videoRenderer":{"videoId":"v0"}}]}}"""),
            shelf("/@a/videos?view=0", "horizontalListRenderer", """{"gridVideoRenderer":{"videoId":"v1"}},{"gridVideoRenderer":{"videoId":"v2"}}"""),
            shelf("/@a/playlists?view=1", "expandedShelfContentsRenderer", """{"gridPlaylistRenderer":{"playlistId":"P1"}}"""),
            shelf("/@a/channels?view=2", "horizontalListRenderer", """{"gridChannelRenderer":{"channelId":"C2"}}"""),
        ).joinToString() + "]}}"
        val body = page("{$header," + tabs(tab("/@a/featured", featured), tab("/@a/videos"), tab("/@a/playlists"),
            tab("/@a/channels"), tab("/@a/about"), tab("/@a/search?q=x")) + "}")

        val r = parse("https://www.youtube.com/@a", body)
        assertEquals(200, r["code"].asInt)
        val d = r.getAsJsonObject("data")
        // image is the last avatar thumbnail, with "https:" added to the protocol-relative
        // "//a/l"; the banner is kept as given. unsubscribeParam is the unsubscribeEndpoint
        // serialised back to JSON.
        assertEquals("UC1|One|https://a/l|https://b|1K|Hi|true|/sub|sc|/unsub|uc|{\"channelIds\":[\"UC1\"]}",
            listOf("id", "title", "image", "banner", "subscriberCount", "desc", "subscribed", "subscribeUrl",
                "subscribeClickParams", "unsubscribeUrl", "unsubscribeClickParams", "unsubscribeParam")
                .joinToString("|") { d[it].asString })
        // Five of the six tabs are listed; the search tab (/@a/search?q=x) is left out.
        assertEquals(listOf("featured", "videos", "playlists", "channels", "about"), d.list("tabList") { it["tabType"].asString })
        // Shelf titles are empty here, so their strings begin with a space that removePrefix
        // drops. Each shelf URL's path segment sets its types: videos gives videoList/videoTab,
        // and the ?view= query does not matter. The featured section has an empty action type,
        // hence the double space.
        assertEquals(listOf("Live video  v0", "videoList videoTab v1,v2", "playlist playlistTab P1", "channel channelTab C2"),
            d.list("shelfList") { s -> "${s["title"].asString} ${s["infoType"].asString} ${s["actionType"].asString} " +
                s.list("itemList") { it["id"].asString }.joinToString(",") }.map { it.removePrefix(" ") })
    }

    @Test
    fun redirectFollowedOnceThenRefused() {
        val channel = page("""{"header":{"c4TabbedHeaderRenderer":{"channelId":"UC2"}},${tabs(tab("/@two/featured"))}}""")
        // Paths missing from the map give null; the parse that targets /@gone then reports 404.
        val server = startSite { mapOf("/@one" to redirect("/@two"), "/@two" to channel)[it] }
        try {
            // Followed: the page at the new URL is fetched and parsed as the result.
            val followed = parse("https://www.youtube.com/@old", redirect("/@two")).getAsJsonObject("data")
            assertEquals("UC2 https://www.youtube.com/@two", "${followed["id"].asString} ${followed["url"].asString}")
            // A redirect to a page that redirects again: the second one is not fetched.
            val refused = parse("https://www.youtube.com/@old", redirect("/@one"))
            assertEquals("""{"code":200,"msg":"success","data":{}}""", refused.toString())
            // Only two fetches happen; /@two is not fetched a second time behind /@one.
            assertEquals(listOf("GET /@two", "GET /@one"), List(server.requestCount) {
                server.takeRequest().let { "${it.method} ${it.path}" }
            })
            // Every redirect seen is logged, including the refused one from /@one to /@two that
            // was never fetched.
            assertEquals(listOf(
                "channel_home old_url=https://www.youtube.com/@old, new_url=https://www.youtube.com/@two",
                "channel_home old_url=https://www.youtube.com/@old, new_url=https://www.youtube.com/@one",
                "channel_home old_url=https://www.youtube.com/@one, new_url=https://www.youtube.com/@two",
            ), ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("channel_home") })
            // A redirect that fails does not use up the next channel's redirect.
            assertEquals(404, parse("https://www.youtube.com/@x", redirect("/@gone"))["code"].asInt)
            assertEquals("UC2", parse("https://www.youtube.com/@old", redirect("/@two")).getAsJsonObject("data")["id"].asString)
            // Neither a header nor a target.
            assertEquals(-580000, parse("https://www.youtube.com/@x", page("{}"))["code"].asInt)
        } finally {
            server.shutdown()
        }
    }
}
