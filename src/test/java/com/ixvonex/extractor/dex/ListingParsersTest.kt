/*
 * Feeds built page JSON straight to each listing parser through HotFixEntry.getParser and checks
 * the result JSON, with no site involved. setUp re-initialises HotFixEntry and clears
 * YoutubeParamsMap, because parsers keep continuation tokens there between calls. The top-level
 * builders write the pages: page nests contents under a dotted path, video writes any renderer
 * with a two-run title, cont writes a continuation, and actions writes a continuation page.
 * history, playlist, entry and button add the pieces those services read. Errors are compared as
 * code and msg pairs, where codes ending in 0000 come from first pages and codes ending in 0100
 * from continuations.
 */
package com.ixvonex.extractor.dex

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap.Companion.NEXT_PAGE_EXTRA_PREFIX
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap.Companion.NEXT_PAGE_PREFIX
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The listing jobs the host fetches itself: search, suggestions, subscriptions, guide, history, playlist. */
@RunWith(RobolectricTestRunner::class)
class ListingParsersTest {

    @Before
    fun setUp() {
        HotFixEntry.init(RuntimeEnvironment.getApplication())
        // Clears tokens stored by earlier tests, since searchContinuationPages asserts on exactly
        // what it stores.
        YoutubeParamsMap.getInstance().clear()
    }


    @Test
    fun searchFirstPage() = runBlocking {
        // One item section holds a video with byline and menu, a shelf with a second video, a
        // channel, a playlist and a radio. Their ids come out flattened in that order.
        val r = parse("search.list", page("twoColumnSearchResultsRenderer.primaryContents.sectionListRenderer",
            """{"itemSectionRenderer":{"contents":[${video("videoRenderer", "v1", BYLINE + MENU)},
            {"shelfRenderer":{"content":{"verticalListRenderer":{"items":[${video("videoRenderer", "v2")}]}}}},
            {"channelRenderer":{"channelId":"UCc","title":{"simpleText":"Chan"}}},
            {"playlistRenderer":{"playlistId":"PLp","title":{"simpleText":"List"},"videoCount":"8"}},
            {"radioRenderer":{"playlistId":"RDx"}}]}},${cont("T2")}"""))
        assertEquals(listOf("v1", "v2", "UCc", "PLp", "RDx"), ids(r))
        // The title joins its runs, so T and v1 give Tv1.
        assertEquals("Tv1", r.str("data.content.0.title"))
        // channelUrl joins the site root with the byline's /@ch url.
        assertEquals("https://www.youtube.com/@ch", r.str("data.content.0.channelUrl"))
        // Of the byline's two thumbnails, the last one is used.
        assertEquals("https://i.example/big.jpg", r.str("data.content.0.image"))
        // The option reads its type from the icon, url from apiUrl, trackingParams from
        // clickTrackingParams, and endPoint from the playlistEditEndpoint object.
        assertEquals("WATCH_LATER|/api/wl|CT_WL|{\"playlistId\":\"WL\"}", option(r.at("data.content.0.optionList.0")))
        // nextPage is the JSON text next builds: token T2 with clickTrackingParams CT_T2.
        assertEquals(next("T2"), r.str("data.params.nextPage"))
    }

    @Test
    fun searchLayoutsInOrder() = runBlocking {
        // An empty first layout falls through to the rich grid: rich items and rich shelves.
        val rich = parse("search.list", """{"contents":{"twoColumnSearchResultsRenderer":{"primaryContents":{
            "sectionListRenderer":{"contents":[]},"richGridRenderer":{"contents":[
            {"richItemRenderer":{"content":${video("videoRenderer", "r1")}}},{"richItemRenderer":{}},
            {"richSectionRenderer":{"content":{"richShelfRenderer":{"contents":[{"richItemRenderer":{"content":${video("videoRenderer", "r2")}}}]}}}}]}}}}}""")
        // The empty richItemRenderer adds nothing.
        assertEquals(listOf("r1", "r2"), ids(rich))
        // The third layout lists compact renderers directly, with its continuation.
        val compact = parse("search.list", page("sectionListRenderer.contents.itemSectionRenderer",
            """${video("compactVideoRenderer", "c1")},{"compactChannelRenderer":{"channelId":"UCk"}},
            {"compactPlaylistRenderer":{"playlistId":"PLk"}},${cont("T2")}"""))
        // Compact renderers without titles still give their ids.
        assertEquals(listOf("c1", "UCk", "PLk"), ids(compact))
        assertEquals(next("T2"), compact.str("data.params.nextPage"))
    }

    @Test
    fun searchContinuationPages() = runBlocking {
        // A first page is parsed before the continuation below.
        parse("search.list", page("twoColumnSearchResultsRenderer.primaryContents.sectionListRenderer",
            """{"itemSectionRenderer":{"contents":[${video("videoRenderer", "v1")}]}},${cont("T2")}"""))
        val more = """{"onResponseReceivedCommands":[{"appendContinuationItemsAction":{"continuationItems":[
            {"itemSectionRenderer":{"contents":[${video("videoRenderer", "v3")},
            {"radioRenderer":{"playlistId":"RDm","navigationEndpoint":{"watchEndpoint":{"videoId":"v3"}}}}]}},${cont("T3")}]}}]}"""
        // NEXT_T2 puts nextPage in params, so the continuation parser runs.
        val r = parse("search.list", more, NEXT_T2)
        assertEquals(listOf("v3", "RDm"), ids(r))
        // The radio's watchEndpoint video id and its playlist id make a watch url.
        assertEquals("https://www.youtube.com/watch?v=v3&list=RDm", r.str("data.content.1.url"))
        assertEquals(next("T3"), r.str("data.params.nextPage"))
        // The new token is stored under NEXT_PAGE_PREFIX plus the service name.
        assertEquals("T3", YoutubeParamsMap.getInstance()[NEXT_PAGE_PREFIX + "search.list"])
        // The same token once more: there is no further page, the stored pair is cleared.
        parse("search.list", more, NEXT_T2)
        assertEquals("", YoutubeParamsMap.getInstance()[NEXT_PAGE_PREFIX + "search.list"])
        assertEquals("", YoutubeParamsMap.getInstance()[NEXT_PAGE_EXTRA_PREFIX + "search.list"])
    }

    @Test
    fun searchErrors() = runBlocking {
        // An empty object reports a missing contents key, and unparsable text reports
        // JSONException, both on the first-page and continuation codes.
        assertError(-150000, "contents is empty", parse("search.list", "{}"))
        assertError(-150000, "JSONException", parse("search.list", "<html>"))
        assertError(-150100, "contents is empty", parse("search.list", "{}", NEXT_T2))
        assertError(-150100, "JSONException", parse("search.list", "<html>", NEXT_T2))
    }


    @Test
    fun suggestions() = runBlocking {
        // The text starts with )]}' and a newline. The first entry of each suggestion becomes
        // associateList, extra fields are ignored, and historyList stays empty.
        val r = parse("search.suggestion", ")]}'\n[\"so\",[[\"soup\",0],[\"soup recipe\",0,[512]]],{\"k\":1}]")
        assertEquals("""{"historyList":[],"associateList":["soup","soup recipe"]}""", r.at("data").toString())
        // The window.google.ac.h(...) wrapper is also stripped.
        val ac = parse("search.suggestion", "window.google.ac.h([\"so\",[]])")
        assertEquals("""{"historyList":[],"associateList":[]}""", ac.at("data").toString())
        // Without a suggestion list, msg is res is empty; a body that is not JSON gives
        // JSONException, both under -140000.
        assertError(-140000, "res is empty", parse("search.suggestion", ")]}'[]"))
        assertError(-140000, "JSONException", parse("search.suggestion", "{oops"))
    }


    @Test
    fun subscriptionFeed() = runBlocking {
        // A grid shelf with a grid video carrying byline and a 4:20 overlay, a plain video with a
        // menu, and a grid channel that does not enter videoList.
        val grid = """{"itemSectionRenderer":{"contents":[{"shelfRenderer":{"content":{"gridRenderer":{"items":[
            ${video("gridVideoRenderer", "s1", BYLINE + ""","thumbnailOverlays":[{"thumbnailOverlayTimeStatusRenderer":{"text":{"simpleText":"4:20"}}}]""")},
            ${video("videoRenderer", "s2", MENU)},
            {"gridChannelRenderer":{"channelId":"UCx"}}]}}}}]}}"""
        val r = parse("subscription.list", page(TAB, "$grid,${cont("T2")}"))
        assertEquals(listOf("s1", "s2"), ids(r, "data.content.videoList"))
        // channelId comes from the byline's browseId, and duration comes from the time overlay's
        // text.
        assertEquals("UCch|4:20", r.str("data.content.videoList.0.channelId") + "|" + r.str("data.content.videoList.0.duration"))
        assertEquals("WATCH_LATER", r.str("data.content.videoList.1.optionList.0.type"))
        assertEquals(next("T2"), r.str("data.params.nextPage"))

        // The same grid inside a continuation action gives the same videos and the new token.
        val more = parse("subscription.list", actions("$grid,${cont("T3")}"), NEXT_T2)
        assertEquals(listOf("s1", "s2"), ids(more, "data.content.videoList"))
        assertEquals(next("T3"), more.str("data.params.nextPage"))
        // Only a continuation entry, with no item section, is an error.
        assertError(-190100, "SubscriptionList is null", parse("subscription.list", actions(cont("T3")), NEXT_T2))
        assertError(-190000, "contents is empty", parse("subscription.list", "{}"))
    }


    @Test
    fun subscribedChannels() = runBlocking {
        // A subscribe button with subscribeEndpoint {id:a}. Its unsubscribe endpoint is reached
        // through a confirm dialog with apiUrl /unsub.
        val button = """"subscribeButton":{"subscribeButtonRenderer":{"subscribed":true,"onSubscribeEndpoints":[{"subscribeEndpoint":{"id":"a"}}],
            "onUnsubscribeEndpoints":[{"signalServiceEndpoint":{"actions":[{"openPopupAction":{"popup":{"confirmDialogRenderer":{"confirmButton":{"buttonRenderer":{
            "serviceEndpoint":{"commandMetadata":{"webCommandMetadata":{"apiUrl":"/unsub"}},"unsubscribeEndpoint":{"id":"a"}}}}}}}}]}}]}}"""
        val r = parse("subscription.channels", page(TAB,
            """{"itemSectionRenderer":{"contents":[{"shelfRenderer":{"content":{"expandedShelfContentsRenderer":{"items":[
            {"channelRenderer":{"channelId":"UCa","title":{"simpleText":"A"},$button}},{"channelRenderer":{"channelId":"UCb"}}]}}}}]}},${cont("T2")}"""))
        assertEquals(listOf("UCa", "UCb"), ids(r))
        // subscribeParam and unsubscribeParam hold the endpoint objects as JSON text.
        assertEquals("true|{\"id\":\"a\"}|/unsub|{\"id\":\"a\"}",
            listOf("subscribed", "subscribeParam", "unsubscribeUrl", "unsubscribeParam").joinToString("|") { r.str("data.content.0.$it") })
        assertEquals(next("T2"), r.str("data.params.nextPage"))
        // A selected tab without content is an empty page; a page with neither is an error.
        val selected = parse("subscription.channels", """{"contents":{"twoColumnBrowseResultsRenderer":{"tabs":[{"tabRenderer":{"selected":true}}]}}}""")
        assertEquals("""{"content":[],"params":{"nextPage":"{}"}}""", selected.at("data").toString())
        assertError(-200000, "sectionListRenderer is empty", parse("subscription.channels", "{}"))
    }


    @Test
    fun guideChannels() = runBlocking {
        // The badge-less home entry is dropped. The others come in order from plain items, a
        // collapsible section's header and items, and both the expander and expandable items of a
        // collapsible entry. In the subscriptions section, hasNewContent comes from
        // presentationStyle.
        val r = parse("guide.channel", """{"items":[{"guideSectionRenderer":{"items":[${entry("home", null)},${entry("live", true)},
            {"guideCollapsibleSectionEntryRenderer":{"headerEntry":${entry("head", false)},"sectionItems":[${entry("sect", false)},
            {"guideCollapsibleEntryRenderer":{"expanderItem":${entry("exp", true)},"expandableItems":[${entry("deep", true)}]}}]}}]}},
            {"guideSubscriptionsSectionRenderer":{"items":[${entry("new", false, ",\"presentationStyle\":\"GUIDE_ENTRY_PRESENTATION_STYLE_NEW_CONTENT\"")},
            {"guideCollapsibleEntryRenderer":{"expandableItems":[${entry("more", true)}]}}]}}]}""")
        val list = r.at("data.channelList").asJsonArray.map { "${it.str("id")}:${it.str("live")}:${it.str("hasNewContent")}" }
        assertEquals(listOf("UClive:true:false", "UChead:false:false", "UCsect:false:false", "UCexp:true:false",
            "UCdeep:true:false", "UCnew:false:true", "UCmore:true:false"), list)
        // url joins the site root with /@live, and image is the entry's only thumbnail.
        assertEquals("https://www.youtube.com/@live|Tlive|https://i.example/live.jpg",
            listOf("url", "title", "image").joinToString("|") { r.str("data.channelList.0.$it") })
        assertError(-570000, "Guide is empty", parse("guide.channel", "{}"))
    }


    @Test
    fun historyPage() = runBlocking {
        // Three feed buttons and two history videos, each with a remove button.
        val r = parse("history.list", history("${button("DELETE")},${button("PAUSE_OUTLINED")},${button("SHARE")}", "$HISTORY_ITEMS,${cont("T2")}"))
        assertEquals(listOf("h1", "h2"), r.at("data.content").asJsonArray.map { it.str("video.id") })
        // h2's 55 comes from its resume overlay, read past an unrelated first overlay.
        assertEquals(listOf(10, 55), r.at("data.content").asJsonArray.map { it.at("video.percentWatched").asInt })
        // REMOVE comes from the top-level button: apiUrl /feedback, CT_h1, and the
        // feedbackEndpoint as text.
        assertEquals("REMOVE|/feedback|CT_h1|{\"feedbackToken\":\"FB_h1\"}", option(r.at("data.content.0.optionList.0")))
        // Each entry's own optionList holds only REMOVE, while the menu's WATCH_LATER stays on the
        // video.
        assertEquals(listOf(1, 1), r.at("data.content").asJsonArray.map { it.at("optionList").asJsonArray.size() })
        assertEquals("WATCH_LATER", r.str("data.content.0.video.optionList.0.type"))
        assertEquals(next("T2"), r.str("data.params.nextPage"))
        assertEquals("DELETE", r.str("data.params.actions.0.type"))
        // The DELETE option is JSON text of the confirm endpoint's values, with the
        // feedbackEndpoint nested as JSON text.
        assertEquals("""{"type":"DELETE","url":"/api/DELETE","trackingParams":"CT_DELETE","feedbackToken":"{\"feedbackToken\":\"FB_DELETE\"}"}""",
            r.str("data.params.actions.0.option"))
        assertEquals("PAUSE_OUTLINED", r.str("data.params.actions.1.type"))
    }

    @Test
    fun historyActionsAndContinuation() = runBlocking {
        // PLAY after PAUSE takes the one slot; no DELETE button leaves an empty type and "null".
        val r = parse("history.list", history("${button("PAUSE_OUTLINED")},${button("PLAY_OUTLINED")}",
            """{"itemSectionRenderer":{"contents":[${video("videoRenderer", "h0")}]}}"""))
        // A video with no remove button is still listed, with an empty REMOVE option.
        assertEquals("h0 REMOVE|||", r.str("data.content.0.video.id") + " " + option(r.at("data.content.0.optionList.0")))
        // Reading the PLAY_OUTLINED button confirms it took the pause slot.
        assertEquals("PLAY_OUTLINED", r.str("data.params.actions.1.type"))
        assertEquals("" to "null", r.str("data.params.actions.0.type") to r.str("data.params.actions.0.option"))
        // Without a continuation entry, nextPage is empty here.
        assertEquals("", r.str("data.params.nextPage"))

        val more = parse("history.list", actions("$HISTORY_ITEMS,${cont("T3")}"), NEXT_T2)
        assertEquals(listOf("h1", "h2"), more.at("data.content").asJsonArray.map { it.str("video.id") })
        assertEquals(next("T3"), more.str("data.params.nextPage"))
        assertError(-180000, "contents is empty", parse("history.list", "{}"))
        // The continuation error also carries an empty response field.
        assertError(-180100, "continuationItems is empty", parse("history.list", "{}", NEXT_T2), "")
    }


    @Test
    fun playlistPage() = runBlocking {
        // PLAYLIST_PARAMS supply playlistUrl and playlistId.
        val r = parse("playlist.detail", playlist("INDIFFERENT"), PLAYLIST_PARAMS)
        val c = r.at("data.content")
        // reason joins the alert runs 1 and hidden, and image is the last microformat thumbnail.
        assertEquals("Road|https://www.youtube.com/playlist?list=PLr|https://i.example/l.jpg|Desc|1 hidden|PLr",
            listOf("title", "url", "image", "desc", "reason", "id").joinToString("|") { c.str(it) })
        assertEquals("Owner|UCo|https://www.youtube.com/@o|https://i.example/o.jpg",
            listOf("channelName", "channelId", "channelUrl", "channelImage").joinToString("|") { c.str(it) })
        // videoCount joins 3 and videos, and lastUpdateTime keeps the last run, Jan 2.
        // privacySelected is the icon of the isSelected entry, past the non-privacy entry.
        assertEquals("3 videos|1,024 views|Jan 2|PRIVACY_UNLISTED|true",
            listOf("videoCount", "viewCount", "lastUpdateTime", "privacySelected", "hasMoreVideo").joinToString("|") { c.str(it) })
        // The default endpoint's status is not LIKE, so the toggled endpoint is the like action.
        assertEquals("/like|CT_TOG|{\"status\":\"LIKE\"}|/removelike|CT_DEF|{\"status\":\"INDIFFERENT\"}",
            listOf("likeUrl", "likeTrackingParams", "likeEndpoint", "removeLikeUrl", "removeLikeTrackingParams", "removeLikeEndpoint")
                .joinToString("|") { c.str(it) })
        assertEquals(listOf("p1", "p2"), ids(r, "data.content.videoList"))
        // p1's navigation url is joined to the site root.
        assertEquals("https://www.youtube.com/watch?v=p1&list=PLr&index=1", c.str("videoList.0.originalUrl"))
        // With no navigation url, p2 gets a watch url from its id. Views and time are the first
        // and third videoInfo runs, skipping the separator.
        assertEquals("https://www.youtube.com/watch?v=p2|1.2M views|2 years ago",
            listOf("originalUrl", "viewCount", "publishTime").joinToString("|") { c.str("videoList.1.$it") })
        assertEquals("WATCH_LATER", c.str("videoList.0.optionList.0.type"))
        assertEquals(next("T2"), r.str("data.params.nextPage"))

        val liked = parse("playlist.detail", playlist("LIKE"), PLAYLIST_PARAMS).at("data.content")
        // With the default status LIKE, the two urls swap.
        assertEquals("/removelike|/like", liked.str("likeUrl") + "|" + liked.str("removeLikeUrl"))
    }

    @Test
    fun playlistContinuationAndErrors() = runBlocking {
        // Merges the playlist params and nextPage into one object by dropping the closing brace of
        // one and the opening brace of the other.
        val params = PLAYLIST_PARAMS.dropLast(1) + "," + NEXT_T2.drop(1)
        val r = parse("playlist.detail", actions("${video("playlistVideoRenderer", "p3")},${cont("T3")}"), params)
        assertEquals(listOf("p3"), ids(r, "data.content.videoList"))
        // The continuation keeps the playlist id from params, and hasMoreVideo follows the new
        // token.
        assertEquals("PLr|true", r.str("data.content.id") + "|" + r.str("data.content.hasMoreVideo"))
        assertEquals(next("T3"), r.str("data.params.nextPage"))
        // Playlist tokens are keyed per playlist: NEXT_PAGE_PREFIX plus the service name plus the
        // playlist id.
        assertEquals("T3", YoutubeParamsMap.getInstance()[NEXT_PAGE_PREFIX + "playlist.detailPLr"])
        // A message instead of items is an empty last page.
        val message = parse("playlist.detail", page("$TAB.contents.itemSectionRenderer", """{"messageRenderer":{}}"""), params)
        assertEquals("[]|false|{}", message.at("data.content.videoList").toString() + "|" + message.str("data.content.hasMoreVideo") + "|" + message.str("data.params.nextPage"))
        assertError(-240100, "items is empty", parse("playlist.detail", "{}", params))
        assertError(-240100, "JSONException", parse("playlist.detail", "<html>", params))
        assertError(-240000, "contents is empty", parse("playlist.detail", "{}", PLAYLIST_PARAMS))
        // The first page lets a malformed body through to the caller, as its comment says.
        assertThrows(JSONException::class.java) { runBlocking { parse("playlist.detail", "<html>", PLAYLIST_PARAMS) } }
        // assertThrows returns the exception, so Unit makes the test method return nothing, as
        // JUnit needs.
        Unit
    }
}

/**
 * The nextPage JSON text for a token: continuation plus clickTrackingParams CT_<token>, the same
 * pair cont writes.
 */
private fun next(token: String) = """{"continuation":"$token","clickTrackingParams":"CT_$token"}"""
/**
 * Params whose nextPage is that text as a JSON string, which sends parse down the continuation
 * path.
 */
private val NEXT_T2 = """{"nextPage":${JsonPrimitive(next("T2"))}}"""
/**
 * The path from a browse page's contents to its section list.
 */
private const val TAB = "twoColumnBrowseResultsRenderer.tabs.tabRenderer.content.sectionListRenderer"
private const val PLAYLIST_PARAMS = """{"playlistUrl":"https://www.youtube.com/playlist?list=PLr","playlistId":"PLr"}"""
/**
 * Appended inside a renderer: a menu with one WATCH_LATER item whose endpoint has CT_WL, apiUrl
 * /api/wl and playlist WL.
 */
private const val MENU = ""","menu":{"menuRenderer":{"items":[{"menuServiceItemRenderer":{"icon":{"iconType":"WATCH_LATER"},
    "serviceEndpoint":{"clickTrackingParams":"CT_WL","commandMetadata":{"webCommandMetadata":{"apiUrl":"/api/wl"}},"playlistEditEndpoint":{"playlistId":"WL"}}}}]}}"""
private const val BYLINE = ""","shortBylineText":{"runs":[{"text":"Ch","navigationEndpoint":{"browseEndpoint":{"browseId":"UCch"},
    "commandMetadata":{"webCommandMetadata":{"url":"/@ch"}}}}]},"thumbnail":{"thumbnails":[{"url":"//i.example/s.jpg"},{"url":"https://i.example/big.jpg"}]}"""

/**
 * h1 keeps the WATCH_LATER menu and adds the remove button to the same menuRenderer by dropping
 * MENU's two closing braces. h2 has a resume overlay at 55 and a menu holding only the remove
 * button.
 */
private val HISTORY_ITEMS = """{"itemSectionRenderer":{"contents":[${video("videoRenderer", "h1", remove("h1", MENU.dropLast(2) + ","))},
    ${video("videoRenderer", "h2", ""","thumbnailOverlays":[{"x":{}},{"thumbnailOverlayResumePlaybackRenderer":{"percentDurationWatched":55}}]""" + remove("h2", ""","menu":{"menuRenderer":{"""))}]}}"""

/**
 * Closes the menu with one top-level button whose endpoint has CT_<id>, apiUrl /feedback and
 * feedback token FB_<id>. menuStart must leave a menuRenderer open.
 */
private fun remove(id: String, menuStart: String) = """$menuStart"topLevelButtons":[{"buttonRenderer":{"serviceEndpoint":{"clickTrackingParams":"CT_$id",
    "commandMetadata":{"webCommandMetadata":{"apiUrl":"/feedback"}},"feedbackEndpoint":{"feedbackToken":"FB_$id"}}}}]}}"""

/**
 * The title runs are T and the id, so parsers read T<id>; more defaults to BYLINE.
 */
private fun video(key: String, id: String, more: String = BYLINE) =
    """{"$key":{"videoId":"$id","title":{"runs":[{"text":"T"},{"text":"$id"}]}$more}}"""

private fun cont(token: String) =
    """{"continuationItemRenderer":{"continuationEndpoint":{"clickTrackingParams":"CT_$token","continuationCommand":{"token":"$token"}}}}"""

/** A page whose contents sit at contents.<path>.contents (the path's arrays written with one element). */
private fun page(path: String, contents: String): String {
    val keys = path.split(".")
    // For page("a.tabs.b", X), the fold gives {"b":{"contents":[X]}}, then {"tabs":[{"b":...}]},
    // then {"a":{"tabs":[...]}}, which is finally wrapped as {"contents":{"a":...}}.
    return keys.foldRight("""{"contents":[$contents]}""") { k, inner -> if (k == "tabs" || k == "contents") "{\"$k\":[$inner]}" else "{\"$k\":$inner}" }
        .let { "{\"contents\":$it}" }
}

/**
 * The first match is twoColumnBrowseResultsRenderer, so the buttons become its secondaryContents.
 */
private fun history(buttons: String, contents: String) =
    page(TAB, contents).replaceFirst("""Renderer":{""", """Renderer":{"secondaryContents":{"browseFeedActionsRenderer":{"contents":[$buttons]}},""")

private fun actions(items: String) =
    """{"onResponseReceivedActions":[{"appendContinuationItemsAction":{"continuationItems":[$items]}}]}"""

/**
 * A null live writes no badges. more goes after the thumbnail. The title is T<id>, the url /@<id>,
 * the browseId UC<id>.
 */
private fun entry(id: String, live: Boolean?, more: String = "") = """{"guideEntryRenderer":{"formattedTitle":{"simpleText":"T$id"},
    ${if (live == null) "" else """"badges":{"liveBroadcasting":$live},"""}"thumbnail":{"thumbnails":[{"url":"https://i.example/$id.jpg"}]}$more,
    "navigationEndpoint":{"commandMetadata":{"webCommandMetadata":{"url":"/@$id"}},"browseEndpoint":{"browseId":"UC$id"}}}}"""

/**
 * A feed button with the given icon, whose confirm dialog endpoint carries CT_<icon>, /api/<icon>
 * and FB_<icon>.
 */
private fun button(icon: String) = """{"buttonRenderer":{"icon":{"iconType":"$icon"},"navigationEndpoint":{"confirmDialogEndpoint":{"content":{"confirmDialogRenderer":{
    "confirmEndpoint":{"clickTrackingParams":"CT_$icon","commandMetadata":{"webCommandMetadata":{"apiUrl":"/api/$icon"}},"feedbackEndpoint":{"feedbackToken":"FB_$icon"}}}}}}}}"""

private fun likeEndpoint(ct: String, url: String, status: String) =
    """{"clickTrackingParams":"$ct","commandMetadata":{"webCommandMetadata":{"apiUrl":"$url"}},"likeEndpoint":{"status":"$status"}}"""

/**
 * A playlist page with the given default like status, at /removelike, while the toggled endpoint
 * is LIKE at /like. The item part comes from page with its first brace dropped, so it joins this
 * object.
 */
private fun playlist(defaultStatus: String) = """{"microformat":{"microformatDataRenderer":{"title":"Road","urlCanonical":"http://www.youtube.com/playlist?list=PLr",
    "thumbnail":{"thumbnails":[{"url":"https://i.example/s.jpg"},{"url":"https://i.example/l.jpg"}]}}},
    "metadata":{"playlistMetadataRenderer":{"description":"Desc"}},"alerts":[{"alertWithButtonRenderer":{"text":{"runs":[{"text":"1 "},{"text":"hidden"}]}}}],
    "sidebar":{"playlistSidebarRenderer":{"items":[{"playlistSidebarPrimaryInfoRenderer":{
    "stats":[{"runs":[{"text":"3"},{"text":" videos"}]},{"simpleText":"1,024 views"},{"runs":[{"text":"Updated "},{"text":"Jan 2"}]}],
    "menu":{"menuRenderer":{"topLevelButtons":[{"toggleButtonRenderer":{"defaultIcon":{"iconType":"PLAYLIST_ADD"},
    "defaultServiceEndpoint":${likeEndpoint("CT_DEF", "/removelike", defaultStatus)},"toggledServiceEndpoint":${likeEndpoint("CT_TOG", "/like", "LIKE")}}}]}},
    "privacyForm":{"dropdownFormFieldRenderer":{"dropdown":{"dropdownRenderer":{"entries":[{"x":{}},
    {"privacyDropdownItemRenderer":{"isSelected":false,"icon":{"iconType":"PRIVACY_PUBLIC"}}},
    {"privacyDropdownItemRenderer":{"isSelected":true,"icon":{"iconType":"PRIVACY_UNLISTED"}}}]}}}}}},
    {"playlistSidebarSecondaryInfoRenderer":{"videoOwner":{"videoOwnerRenderer":{"thumbnail":{"thumbnails":[{"url":"https://i.example/o.jpg"}]},
    "title":{"runs":[{"text":"Owner","navigationEndpoint":{"commandMetadata":{"webCommandMetadata":{"url":"/@o"}},"browseEndpoint":{"browseId":"UCo"}}}]}}}}}]}},
    ${page("$TAB.contents.itemSectionRenderer.contents.playlistVideoListRenderer",
        """${video("playlistVideoRenderer", "p1", MENU + ""","navigationEndpoint":{"commandMetadata":{"webCommandMetadata":{"url":"/watch?v=p1&list=PLr&index=1"}}}""")},
        ${video("playlistVideoRenderer", "p2", ""","videoInfo":{"runs":[{"text":"1.2M views"},{"text":" • "},{"text":"2 years ago"}]}""")},${cont("T2")}""").drop(1)}"""

/**
 * Builds params for the service from the JSON text and runs its parser, asserting that both the
 * parser and the result are non-null.
 */
private suspend fun parse(service: String, body: String, params: String = "{}"): JsonObject =
    HotFixEntry.getParser(service)!!.parse(params(service, params), body)!!


private fun ids(r: JsonObject, path: String = "data.content") = r.at(path).asJsonArray.map { it.str("id") }

/**
 * An option written as type|url|trackingParams|endPoint.
 */
private fun option(o: JsonElement) = listOf("type", "url", "trackingParams", "endPoint").joinToString("|") { o.str(it) }

/**
 * Compares code and msg together, and checks response only when one is given.
 */
private fun assertError(code: Int, msg: String, r: JsonObject, response: String? = null) {
    assertEquals(code to msg, r.str("code").toInt() to r.str("msg"))
    if (response != null) assertEquals(response, r.str("response"))
}
