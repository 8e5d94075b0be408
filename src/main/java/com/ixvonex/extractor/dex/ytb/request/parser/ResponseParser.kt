package com.ixvonex.extractor.dex.ytb.request.parser

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.core.params.isContinuation
import com.ixvonex.extractor.dex.core.util.JsonPathUtils
import com.ixvonex.extractor.dex.core.util.JsonUtils
import org.json.JSONObject

/**
 * Turns a fetched page into the result JSON; a request whose nextPage carries a continuation
 * goes to [parseMorePage], any other to [parsePage].
 */
abstract class ResponseParser {

    var serviceName = ""

    /**
     * The page's own "logged_in" tracking value, "0" when the page has none.
     */
    var loggedIn = "0"

    val jsonParams = mutableMapOf<String, String>()

    suspend fun parse(params: JsonObject, response: String): JsonObject? {
        serviceName = JsonUtils.getString(params, "serviceName")
        return if (params.isContinuation()) parseMorePage(params, response) else parsePage(params, response)
    }

    abstract suspend fun parsePage(params: JsonObject, response: String): JsonObject?

    abstract suspend fun parseMorePage(params: JsonObject, response: String): JsonObject?

    abstract suspend fun handleError(code: Int, message: String, response: String): JsonObject?

    /**
     * Reads every key/value pair of responseContext.serviceTrackingParams[].params[].
     */
    fun initParams(root: JSONObject) {
        jsonParams.clear()
        val services = JsonPathUtils.getArray("responseContext.serviceTrackingParams", root)
        for (i in 0 until (services?.length() ?: 0)) {
            val params = services!!.optJSONObject(i)?.optJSONArray("params") ?: continue
            for (j in 0 until params.length()) {
                val param = params.optJSONObject(j) ?: continue
                jsonParams[param.optString("key")] = param.optString("value")
            }
        }
        loggedIn = jsonParams["logged_in"] ?: "0"
    }
}
