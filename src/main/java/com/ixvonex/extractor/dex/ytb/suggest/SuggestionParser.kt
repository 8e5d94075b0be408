/*
 * Turns a search suggestion reply into a result whose historyList is always empty and whose
 * associateList holds the suggestion strings. parsePage does the parsing. parseMorePage always
 * returns error -140100 with the message "no more". Every error goes through handleError, which
 * attaches an empty array.
 */
package com.ixvonex.extractor.dex.ytb.suggest

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.response.ResponseBuilder
import com.ixvonex.extractor.dex.ytb.request.parser.ResponseParser
import org.json.JSONArray

class SuggestionParser : ResponseParser() {


    override suspend fun parsePage(json: JsonObject, response: String): JsonObject? {
        // strip the anti-JSON-hijacking prefix before parsing
        val jsonText = if (response.startsWith(")]}'")) response.replace(")]}'", "") else response
        // This check looks at the raw response, not jsonText. Such a reply counts as success with
        // both lists empty, not as an error.
        if (response.startsWith("window.google.ac.h")) {
            val emptyResult = JsonObject()
            emptyResult.add("historyList", JsonArray())
            emptyResult.add("associateList", JsonArray())
            return ResponseBuilder.build(emptyResult)
        }

        val list = JsonArray()
        try {
            // The reply is walked two levels down. Each top-level element that is a non-empty
            // array is scanned, and from each array inside it the first element is taken as a
            // string. For example, ["a", [["b",0],["c"]]] skips "a" and yields b and c. A first
            // element that is not a String throws, and that becomes an error named by the
            // exception's class name.
            val items = JSONArray(jsonText)
            if (items.length() > 0) {
                for (i in 0 until items.length()) {
                    val json = items[i]
                    if (json is JSONArray && json.length() > 0) {
                        for (j in 0 until json.length()) {
                            val jsonArray = json[j]
                            if (jsonArray is JSONArray) {
                                list.add(jsonArray[0] as String)
                            }
                        }
                    }
                }
            } else {
                // An empty top-level array is an error. A non-empty one that yields no strings
                // still succeeds with an empty associateList.
                return handleError(-140000, "res is empty", response)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return handleError(-140000, e.javaClass.simpleName, response)
        }
        val listJson = JsonObject()
        listJson.add("historyList", JsonArray())
        listJson.add("associateList", list)
        return ResponseBuilder.build(listJson)
    }

    override suspend fun parseMorePage(json: JsonObject, response: String): JsonObject? {
        // An empty response string is passed because there is no reply to attach.
        return handleError(-140100, "no more", "")
    }

    override suspend fun handleError(code: Int, message: String, response: String): JsonObject? {
        return ResponseBuilder.buildError(
            code, message, response,
            JsonArray()
        )
    }
}
