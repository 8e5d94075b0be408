package com.ixvonex.extractor.dex.ytb.request

import org.json.JSONObject

/** Turns a fetched response text into the page object; null when the text is not such a page. */
interface ResponseHandler {
    fun handle(response: String): JSONObject?
}
