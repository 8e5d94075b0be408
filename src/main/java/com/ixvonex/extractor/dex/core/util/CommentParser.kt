package com.ixvonex.extractor.dex.core.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object CommentParser {

    /**
     * Parses JSON text into an object; blank text, bad text or a non-object gives an empty object.
     */
    fun parse(text: String?): JsonObject {
        if (text.isNullOrBlank()) return JsonObject()
        return try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        } catch (e: Exception) {
            JsonObject()
        }
    }
}
