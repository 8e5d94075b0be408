package com.ixvonex.extractor.dex.ytb.request

import com.google.gson.JsonObject
import org.json.JSONObject

/** Turns a page object into the response (a ResponseBuilder object). */
interface ResponseMapper {
    fun map(params: JsonObject, page: JSONObject): JsonObject
}
