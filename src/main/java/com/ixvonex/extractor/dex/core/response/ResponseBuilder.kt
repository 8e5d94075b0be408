package com.ixvonex.extractor.dex.core.response

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Builds the result JSON the host reads: {"code", "msg", "data"} on success, and
 * {"code", "msg", "data": {"content"}, "response"} on failure.
 */
object ResponseBuilder {

    fun build(data: JsonElement): JsonObject = JsonObject().apply {
        addProperty("code", 200)
        addProperty("msg", "success")
        add("data", data)
    }

    /**
     * "data" is added only when [content] is given.
     */
    fun buildError(code: Int, msg: String?, response: String = "", content: JsonElement? = null) =
        JsonObject().apply {
            addProperty("code", code)
            addProperty("msg", msg)
            if (content != null) {
                add("data", JsonObject().apply { add("content", content) })
            }
            addProperty("response", response)
        }
}
