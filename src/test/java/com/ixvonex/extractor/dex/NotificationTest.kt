/*
 * Tests the notification services against a mock site from startSite, checking both the JSON
 * bodies the module sends and the JSON it returns. The menu test runs the host's
 * request-then-parse flow twice: first with a cookie, then with the nextPage string the first call
 * returned. The comment test calls only the request object, and its second call likewise feeds
 * back a nextPage. The toast test calls only the parser, on JSON built by hand. sent pairs each
 * recorded request with its parsed body, and item builds one notification renderer.
 */
package com.ixvonex.extractor.dex

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    @Test
    fun menuPages() = runBlocking {
        val next = """{"continuationItemRenderer":{"continuationEndpoint":{"clickTrackingParams":"NC","getNotificationMenuEndpoint":{"ctoken":"CT"}}}}"""
        // The dispatcher lambda reads this var on every request, so reassigning it before the
        // second call changes what the site returns. Of the four entries, only the two built by
        // item come back as content; the empty renderer and the continuation item do not.
        var page = """{"actions":[{"openPopupAction":{"popup":{"multiPageMenuRenderer":{"sections":[{"multiPageMenuNotificationSectionRenderer":
            {"items":[${item("1", "watchEndpoint")},${item("2", "getCommentsFromInboxCommand")},{"notificationRenderer":{}},$next]}}]}}}}]}"""
        val server = startSite { page }
        val first = host("notification.menu", """{"cookie":"SID=1"}""")
        var (sent, body) = server.sent()
        assertEquals("SID=1 NOTIFICATIONS_MENU_REQUEST_TYPE_INBOX", "${sent.getHeader("cookie")} ${body.str("notificationsMenuRequestType")}")
        val list = first.getAsJsonObject("data").getAsJsonArray("content")
        assertEquals("video v1 https://www.youtube.com/watch?v=v1,comment v2 https://www.youtube.com/watch?v=v2",
            list.joinToString(",") { "${it.str("type")} ${it.str("videoId")} ${it.str("videoUrl")}" })
        // the opt-out endpoint wins over the record one
        assertEquals("""{"i":"1"} {"r":"1"} {"o":"1"}""", listOf("recordEndpoint", "optionList.0.endpoint", "optionList.1.endpoint").joinToString(" ") { list[0].str(it) })
        val nextPage = first.str("data.params.nextPage")
        assertEquals("""{"continuation":"CT","clickTrackingParams":"NC"}""", nextPage)

        page = """{"actions":[{"appendContinuationItemsAction":{"continuationItems":[${item("3", "watchEndpoint")}]}}]}"""
        val more = host("notification.menu", """{"nextPage":${JsonPrimitive(nextPage)}}""")
        server.sent().let { sent = it.first; body = it.second }
        // The second params have no cookie, so none is sent. The ctoken and the clickTracking
        // value come from nextPage instead.
        assertEquals("null CT NC", "${sent.getHeader("cookie")} ${body.str("ctoken")} ${body.str("context.clickTracking.clickTrackingParams")}")
        assertFalse(body.has("continuation") || body.has("notificationsMenuRequestType"))
        // The appended page has no continuation item, so nextPage comes back as an empty object.
        assertEquals("N3 {}", more.str("data.content.0.id") + " " + more.str("data.params.nextPage"))
        server.shutdown()
    }

    @Test
    fun commentRequestGivesTheSiteResponse() = runBlocking {
        val server = startSite { "site:$it" }
        // This is a lambda, so each call fetches the request object from HotFixEntry again.
        val request = { HotFixEntry.getRequest("notification.comment")!! }
        // action is a JSON string, and its endpoint field is a JSON string inside it, so it is
        // encoded twice. Its videoId is sent on as encryptedVideoId.
        val action = """{"url":"/v1/comments","clickTrackingParams":"AC","endpoint":"{\"videoId\":\"v2\",\"linkedCommentId\":\"LC\"}"}"""
        val first = request().request2(params("notification.comment", """{"cookie":"SID=1","action":${JsonPrimitive(action)}}"""))
        // The site echoes the path after "site:", so this shows the POST went to the action's url
        // and that the raw text is returned unparsed.
        assertEquals("site:/v1/comments", first!!.response)
        var (sent, body) = server.sent()
        assertEquals("SID=1 https://www.youtube.com", "${sent.getHeader("cookie")} ${sent.getHeader("x-origin")}")
        assertEquals("""{"encryptedVideoId":"v2","linkedCommentId":"LC"} NOTIFICATIONS_MENU_REQUEST_TYPE_COMMENTS AC""",
            listOf("fetchCommentsParams", "notificationsMenuRequestType", "context.clickTracking.clickTrackingParams").joinToString(" ") { body.str(it) })

        val nextPage = """{"continuation":"K2","clickTrackingParams":"KC"}"""
        // Without an action, the request goes to the menu path checked on the next line.
        val more = request().request2(params("notification.comment", """{"nextPage":${JsonPrimitive(nextPage)}}"""))
        assertEquals("site:/youtubei/v1/notification/get_notification_menu", more!!.response)
        body = server.sent().second
        // The continuation from nextPage is moved into fetchCommentsParams and not sent at the top
        // level.
        assertEquals("""{"continuation":"K2"} KC""", body.str("fetchCommentsParams") + " " + body.str("context.clickTracking.clickTrackingParams"))
        assertFalse(body.has("continuation"))
        server.shutdown()
    }

    @Test
    fun toastChecksTheRendererOfItsType() = runBlocking {
        // No site is started here, so the module is initialised directly.
        HotFixEntry.init(RuntimeEnvironment.getApplication())
        suspend fun toast(type: String, renderer: String) = HotFixEntry.getParser("notification.toast")!!.parse(
            params("notification.toast", """{"action":{"type":"$type"}}"""),
            """{"actions":[{"addToToastAction":{"item":{"$renderer":{"t":1}}}}]}"""
        )!!
        val ok = """{"code":200,"msg":"success","data":true}"""
        assertEquals(ok, toast("WATCH_LATER", "notificationActionRenderer").toString())
        assertEquals(ok, toast("LIBRARY_REMOVE", "notificationTextRenderer").toString())
        // When the renderer does not match the action type, the result carries this code instead
        // of success.
        assertEquals("-660000", toast("LIBRARY_REMOVE", "notificationActionRenderer").str("code"))
    }

    /**
     * takeRequest blocks until the server has a request, so it must only be called after a call
     * that sends one.
     */
    private fun MockWebServer.sent() = takeRequest().let { it to JsonParser.parseString(it.body.readUtf8()).asJsonObject }

    /**
     * id sets notificationId "N$id", videoId "v$id" and the i/r/o markers, which show which
     * endpoint was picked. The second menu item carries both an opt-out and a record endpoint.
     */
    private fun item(id: String, kind: String) = """{"notificationRenderer":{"notificationId":"N$id","navigationEndpoint":{"$kind":{"videoId":"v$id"}},
        "recordClickEndpoint":{"recordNotificationInteractionsEndpoint":{"i":"$id"}},"contextualMenu":{"menuRenderer":{"items":[
        {"menuServiceItemRenderer":{"serviceEndpoint":{"recordNotificationInteractionsEndpoint":{"r":"$id"}}}},
        {"menuServiceItemRenderer":{"serviceEndpoint":{"notificationOptOutEndpoint":{"o":"$id"},"recordNotificationInteractionsEndpoint":{"r":"$id"}}}}]}}}}"""
}
