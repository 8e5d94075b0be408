/*
 * Serves the "video.download" path with the same params and MultiAnalyseRequest as the detail API.
 * Of the converted VideoDetail it returns only the analyseInfo part, and it saves no comment or
 * pagination tokens.
 */
package com.ixvonex.extractor.dex.youtube.analyse.pc

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.IAnalyseInfo
import com.ixvonex.extractor.base.ytb.model.param.IRequestDetailParam
import com.ixvonex.extractor.dex.core.api.RequestApi
import com.ixvonex.extractor.dex.core.request.model.Request
import com.ixvonex.extractor.dex.core.result.DefaultResultHolder
import com.ixvonex.extractor.dex.core.result.ResultHolder
import com.ixvonex.extractor.dex.youtube.analyse.MultiAnalyseRequest
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoDetail

class VideoDownloadApi : RequestApi<IRequestDetailParam, IAnalyseInfo> {
    override var path: String = "video.download"

    override fun buildParams(requestParam: IRequestDetailParam): JsonObject {
        val params = super.buildParams(requestParam)
        params.addProperty("url", requestParam.url)
        // Every download request starts with isRestrict set to false.
        params.addProperty("isRestrict", false)
        return params
    }

    override fun convertDetail(result: JsonElement?): IAnalyseInfo? {
        // The result is null when the result element is null or the conversion yields null,
        // through the safe calls.
        return VideoDetail.convertFromJson(result?.asJsonObject)?.analyseInfo
    }

    override fun createRequest(params: JsonObject): Request {
        return MultiAnalyseRequest(params)
    }

    override fun createResultHolder(): ResultHolder<IAnalyseInfo> {
        return DefaultResultHolder()
    }
}
