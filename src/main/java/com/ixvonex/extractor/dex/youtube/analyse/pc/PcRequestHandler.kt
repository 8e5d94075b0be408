package com.ixvonex.extractor.dex.youtube.analyse.pc

import com.ixvonex.extractor.dex.ytb.request.ResponseHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The pbj=1 watch page comes as an array of parts ([{"page":…},{"playerResponse":…},
 * {"response":…},{"player":…}]) or as one object; both become one object with all the parts' keys.
 */
class PcRequestHandler : ResponseHandler {
    override fun handle(response: String): JSONObject? {
        // The page may start with an anti-hijacking line such as )]}'
        var text = response.trim()
        if (text.startsWith(")]}'")) {
            text = text.substring(4).trim()
        }
        val value = try {
            JSONTokener(text).nextValue()
        } catch (e: JSONException) {
            return null
        }
        return when (value) {
            is JSONObject -> value
            is JSONArray -> {
                val merged = JSONObject()
                for (i in 0 until value.length()) {
                    val part = value.optJSONObject(i) ?: continue
                    val keys = part.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        merged.put(key, part.get(key))
                    }
                }
                merged
            }
            else -> null
        }
    }
}
