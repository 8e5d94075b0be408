/*
 * Checks core parsing rules. These are JsonPathUtils' dotted-path lookup and its extraction of the
 * JSON object that follows a script prefix. They also cover ItemParser.parseContinuation, which
 * stores a continuation in YoutubeParamsMap only when both token and click params are present.
 * Finally, the channel.home parser must route by nextPage and read loggedIn from each page.
 */
package com.ixvonex.extractor.dex.core

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.HotFixEntry
import com.ixvonex.extractor.dex.core.parse.ParamsParser.ItemParser
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun pathLookupAndPageJson() {
        val o = JSONObject("""{"tabs":[{"t":{"title":"A"}},{"t":{"content":{"x":1}}}],"n":null}""")
        // Lookup walks into arrays and takes the first element that has the key: title comes from
        // tabs[0] and content from tabs[1]. Objects come back as JSON text. A missing key, a JSON
        // null and a step past a string all give "".
        assertEquals(listOf("1", """{"x":1}""", "A", "", "", ""),
            listOf("tabs.t.content.x", "tabs.t.content", "tabs.t.title", "tabs.t.none", "n", "tabs.t.title.deeper")
                .map { JsonPathUtils.getValue(it, o) })
        assertEquals("", JsonPathUtils.getValue("a", null))

        val p = "var ytInitialData = "
        // The object is read brace by brace while skipping braces and escaped quotes inside
        // strings. It ends at its own closing brace, so the later {"d":2} is not included and the
        // result has two keys.
        val found = JsonPathUtils.extractJson("""<script>$p{"a":"}{\"}","b":{"c":1}};var x = {"d":2};</script>""", p)!!
        assertEquals("""}{"}""" + " 1", found.getString("a") + " " + found.getJSONObject("b").getInt("c"))
        assertEquals(2, found.length())
        assertNull(JsonPathUtils.extractJson("<script>var other = {};</script>", p))
    }

    @Test
    fun continuationStoredOnlyWhenComplete() {
        // The map is a shared instance, cleared so size counts only this test's entries.
        val map = YoutubeParamsMap.getInstance().apply { clear() }
        fun item(token: String, ct: String) = JSONObject(
            """{"continuationItemRenderer":{"continuationEndpoint":{"clickTrackingParams":"$ct","continuationCommand":{"token":"$token"}}}}""")
        val params = JsonObject()
        // Token "tok" and params "ct" are stored under both prefixes for key "k" and are also
        // written into params.
        ItemParser.parseContinuation(item("tok", "ct"), "k", params)
        assertEquals("tok ct", "${map[YoutubeParamsMap.NEXT_PAGE_PREFIX + "k"]} ${map[YoutubeParamsMap.NEXT_PAGE_EXTRA_PREFIX + "k"]}")
        assertEquals("""{"continuation":"tok","clickTrackingParams":"ct"}""", params.toString())
        val partial = JsonObject()
        // An empty token or empty click params stores nothing, so the map keeps 2 entries and
        // partial stays empty.
        ItemParser.parseContinuation(item("tok2", ""), "j", partial)
        ItemParser.parseContinuation(item("", "ct2"), "j", partial)
        assertEquals(2, map.size)
        assertEquals(0, partial.size())
    }

    @Test
    fun parseDispatchAndLoggedIn() = runBlocking {
        HotFixEntry.init(RuntimeEnvironment.getApplication())
        val parser = HotFixEntry.getParser("channel.home")!!
        fun params(nextPage: String?) = JsonObject().apply {
            addProperty("serviceName", "channel.home"); nextPage?.let { addProperty("nextPage", it) }
        }
        // logged_in sits in the second params group, so every group is searched.
        val signedIn = """<script>var ytInitialData = {"responseContext":{"serviceTrackingParams":[{"params":[{"key":"a","value":"b"}]},
            {"params":[{"key":"logged_in","value":"1"}]}]}};</script>"""
        // parseMorePage only for a non-empty continuation in nextPage (this parser has no more pages).
        assertEquals(listOf(-580100, -580000, -580000), listOf("""{"continuation":"t"}""", """{"continuation":""}""", null)
            .map { parser.parse(params(it), signedIn)!!["code"].asInt })
        assertEquals("channel.home 1", "${parser.serviceName} ${parser.loggedIn}")
        // A page without logged_in sets loggedIn back to "0", so the value does not carry over
        // between parses.
        parser.parse(params(null), "<script>var ytInitialData = {};</script>")
        assertEquals("0", parser.loggedIn)
    }
}
