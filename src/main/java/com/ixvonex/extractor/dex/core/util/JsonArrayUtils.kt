package com.ixvonex.extractor.dex.core.util

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object JsonArrayUtils {

    /**
     * Adds one {"type", "option"} entry, the option being its JSON text.
     */
    fun addOption(array: JsonArray, type: String, option: String) {
        array.add(JsonObject().apply {
            addProperty("type", type)
            addProperty("option", option)
        })
    }
}
