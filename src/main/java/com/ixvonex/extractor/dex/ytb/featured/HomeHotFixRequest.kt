/*
 * Prepares the POST request for the home feed, with the same login-dependent payload and rootMap
 * fields as the browse request. handleCustom consumes the HOME_RESPONSE entry from
 * YoutubeParamsMap, clearing it on every call. When that entry holds text, the method returns it
 * as a successful 200 HotFixResponse. It also marks the caller's requestParam with fromHomePage =
 * true so later code can tell the body came from the cached home page. It returns null when the
 * entry is empty.
 */
package com.ixvonex.extractor.dex.ytb.featured

import android.text.TextUtils
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.base.http.HotFixResponse
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

class HomeHotFixRequest : BaseYoutubeRequest() {

    override suspend fun createRequest(requestParam: JsonObject): HotFixRequest {
        return HotFixRequest(postRequestUrl, HotFixRequestMethod.POST)
    }

    override suspend fun onPreRequest(requestParam: JsonObject) {
        // Signed-in requests set originalUrl and graftUrl to the full site URL. Signed-out
        // requests use "/" plus consent overrides and the FEwhat_to_watch browseId.
        if (AccountUtils.isLoggedIn(requestParam)) {
            payload["originalUrl"] = "https://www.youtube.com/"
            payload["graftUrl"] = "https://www.youtube.com/"
        } else {
            payload["graftUrl"] = "/"
            rootMap["consentBumpParams"] = JsonObject().apply {
                addProperty("consentHostnameOverride", "https://www.youtube.com")
                addProperty("urlOverride", "")
            }
            rootMap["browseId"] = "FEwhat_to_watch"
        }
    }

    override fun handleCustom(requestParam: JsonObject): HotFixResponse? {
        // A cached home page response is served once, then cleared
        val instance = YoutubeParamsMap.getInstance()
        val homeResponse = instance[YoutubeParamsMap.HOME_RESPONSE] as String?
        instance[YoutubeParamsMap.HOME_RESPONSE] = ""
        return if (TextUtils.isEmpty(homeResponse)) {
            null
        } else HotFixResponse().apply {
            this.isSuccessful = true
            code = 200
            response = homeResponse
            // This mutates the caller's requestParam, and only on the cached path. A
            // network-fetched home page never gets the fromHomePage flag.
            requestParam.addProperty("fromHomePage", true)
        }
    }
}
