package com.ixvonex.extractor.dex.core.util

import org.json.JSONArray
import org.json.JSONObject

/**
 * Looks up dotted paths such as "contents.tabs.tabRenderer.content" in a page's JSON.
 */
object JsonPathUtils {

    /**
     * Walks the dotted keys. At an array the elements are tried in order, and the first one from
     * which the rest of the path resolves wins. An object or array comes back as its JSON text, a
     * primitive as its text, and anything missing or null as "".
     */
    fun getValue(path: String, obj: JSONObject?): String {
        return find(obj, path.split("."))?.toString() ?: ""
    }

    fun getArray(path: String, obj: JSONObject?): JSONArray? {
        return find(obj, path.split(".")) as? JSONArray
    }

    /**
     * Never null: an empty object stands for a missing one.
     */
    fun getObject(path: String, obj: JSONObject?): JSONObject {
        return find(obj, path.split(".")) as? JSONObject ?: JSONObject()
    }

    /**
     * Parses the JSON object that follows [prefix] in a page, e.g. the value of
     * "var ytInitialData = " in a script. Braces are counted outside of strings only.
     */
    fun extractJson(text: String, prefix: String): JSONObject? {
        val prefixIndex = text.indexOf(prefix)
        if (prefixIndex < 0) return null
        val start = prefixIndex + prefix.length
        if (start >= text.length || text[start] != '{') return null
        var depth = 0
        var inString = false
        var escaped = false
        for (index in start until text.length) {
            val c = text[index]
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
            } else when (c) {
                '"' -> inString = true
                '{' -> depth++
                '}' -> if (--depth == 0) {
                    return try {
                        JSONObject(text.substring(start, index + 1))
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        }
        return null
    }

    private fun find(node: Any?, keys: List<String>): Any? {
        if (node == null || node == JSONObject.NULL) return null
        if (keys.isEmpty()) return node
        return when (node) {
            is JSONObject -> find(node.opt(keys[0]), keys.subList(1, keys.size))
            is JSONArray -> (0 until node.length()).firstNotNullOfOrNull { find(node.opt(it), keys) }
            else -> null
        }
    }
}
