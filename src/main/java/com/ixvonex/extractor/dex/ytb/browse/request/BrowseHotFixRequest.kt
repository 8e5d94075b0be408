/*
 * Prepares the POST request for the browse call and can serve a cached home page body in place of
 * a network reply. onPreRequest chooses the fields in payload and rootMap by login state.
 * handleCustom reads the HOME_RESPONSE entry from the shared YoutubeParamsMap. It returns null
 * when that entry is empty, or otherwise a successful 200 HotFixResponse carrying the cached text.
 */
package com.ixvonex.extractor.dex.ytb.browse.request

import android.text.TextUtils
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.http.HotFixRequest
import com.ixvonex.extractor.base.http.HotFixRequestMethod
import com.ixvonex.extractor.base.http.HotFixResponse
import com.ixvonex.extractor.dex.core.account.AccountUtils
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.ytb.request.parser.BaseYoutubeRequest

class BrowseHotFixRequest : BaseYoutubeRequest() {

    override suspend fun createRequest(requestParam: JsonObject): HotFixRequest {
        return HotFixRequest(postRequestUrl, HotFixRequestMethod.POST)
    }

    override suspend fun onPreRequest(requestParam: JsonObject) {
        // Signed-in requests carry both originalUrl and graftUrl, while signed-out requests also
        // need consent parameters and an explicit browseId in the root map.
        if (AccountUtils.isLoggedIn(requestParam)) {
            payload["originalUrl"] = "https://www.youtube.com/"
            payload["graftUrl"] = "https://www.youtube.com/"
        } else {
            payload["graftUrl"] = "/"
            rootMap["consentBumpParams"] = JsonObject().apply {
                addProperty("consentHostnameOverride", "https://www.youtube.com")
                addProperty("urlOverride", "")
            }
            // browseId is set only on the signed-out branch, so the signed-in request depends on
            // whatever rootMap already holds.
            rootMap["browseId"] = "FEwhat_to_watch"
        }
    }

    override fun handleCustom(requestParam: JsonObject): HotFixResponse? {
        // A cached home page response is served once, then cleared
        val instance = YoutubeParamsMap.getInstance()
        val homeResponse = instance[YoutubeParamsMap.HOME_RESPONSE] as String?
        instance[YoutubeParamsMap.HOME_RESPONSE] = ""
        // TextUtils.isEmpty treats a missing (null) entry and an empty string the same way.
        return if (TextUtils.isEmpty(homeResponse)) {
            null
        } else HotFixResponse().apply {
            this.isSuccessful = true
            code = 200
            response = homeResponse
        }
    }
}
