/*
 * Null-tolerant readers for Gson and org.json trees. Each getter takes a possibly missing object
 * and key, and gives back a default, or null for containers, instead of throwing. getInt and
 * getBoolean go through primitive, so a nested object or array under the key gives the default.
 * The isEmpty overloads treat null and size zero alike.
 */
package com.ixvonex.extractor.dex.core.util

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {

    fun getString(obj: JsonObject?, key: String, default: String = ""): String {
        val element = obj?.get(key)
        return when {
            element == null || element.isJsonNull -> default
            // Uses asString, not toString, so a JSON string loses its quotes: "abc" gives abc. An
            // object or array falls to the next branch and comes back as its JSON text.
            element.isJsonPrimitive -> element.asString
            else -> element.toString()
        }
    }

    fun getString(obj: JSONObject?, key: String, default: String = ""): String {
        val value = obj?.opt(key)
        return if (value == null || value == JSONObject.NULL) default else value.toString()
    }

    fun getInt(obj: JsonObject?, key: String, default: Int = 0): Int {
        // A primitive such as "abc" makes asInt throw, and runCatching turns that into the
        // default.
        return primitive(obj, key)?.let { runCatching { it.asInt }.getOrNull() } ?: default
    }

    fun getBoolean(obj: JsonObject?, key: String, default: Boolean = false): Boolean {
        // Only the texts true and false count, so a number 1 or the string "yes" gives the
        // default.
        return primitive(obj, key)?.let { BooleanUtils.parse(it.asString, default) } ?: default
    }

    fun getObject(obj: JsonObject?, key: String): JsonObject? {
        return obj?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
    }

    fun getArray(obj: JsonObject?, key: String): JsonArray? {
        return obj?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    }

    fun isEmpty(obj: JsonObject?): Boolean = obj == null || obj.size() == 0

    fun isEmpty(array: JsonArray?): Boolean = array == null || array.size() == 0

    fun isEmpty(obj: JSONObject?): Boolean = obj == null || obj.length() == 0

    fun isEmpty(array: JSONArray?): Boolean = array == null || array.length() == 0

    /**
     * The object's JSON text; a missing object gives "{}".
     */
    fun toJsonString(obj: JsonObject?): String = obj?.toString() ?: "{}"

    /**
     * Like [toJsonString], except that an empty or missing object gives "".
     */
    fun serialize(obj: JsonObject?): String = if (isEmpty(obj)) "" else obj.toString()

    private fun primitive(obj: JsonObject?, key: String): JsonElement? {
        return obj?.get(key)?.takeIf { it.isJsonPrimitive }
    }
}

fun JsonObject.getString(key: String, default: String = ""): String = JsonUtils.getString(this, key, default)
