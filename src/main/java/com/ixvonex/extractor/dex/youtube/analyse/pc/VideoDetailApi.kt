/*
 * Serves the "video.detailInfo" path. It builds params holding the url with isRestrict false, runs
 * them through MultiAnalyseRequest, and converts the JSON result into an IVideoDetail. The save
 * hooks store the comment and pagination tokens from a parse result in YoutubeParamsMap. Each key
 * is a prefix plus the request url, so later calls for the same video can find the xsrf token,
 * endpoint and click-tracking values.
 */
package com.ixvonex.extractor.dex.youtube.analyse.pc

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.IVideoDetail
import com.ixvonex.extractor.base.ytb.model.param.IRequestDetailParam
import com.ixvonex.extractor.dex.core.api.RequestApi
import com.ixvonex.extractor.dex.core.request.model.Request
import com.ixvonex.extractor.dex.core.result.DefaultResultHolder
import com.ixvonex.extractor.dex.core.result.ResultHolder
import com.ixvonex.extractor.dex.core.util.CommentParser
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.utils.tokenFormat
import com.ixvonex.extractor.dex.hotfix.youtube.YoutubeParamsMap
import com.ixvonex.extractor.dex.youtube.analyse.MultiAnalyseRequest
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoDetail

class VideoDetailApi : RequestApi<IRequestDetailParam, IVideoDetail> {
    override var path: String = "video.detailInfo"

    override fun buildParams(requestParam: IRequestDetailParam): JsonObject {
        val params = super.buildParams(requestParam)
        params.addProperty("url", requestParam.url)
        // Every detail request starts with isRestrict set to false.
        params.addProperty("isRestrict", false)
        return params
    }

    override fun convertDetail(result: JsonElement?): IVideoDetail? {
        // A null result gives null through the safe call. A non-object element would make Gson's
        // asJsonObject throw.
        return VideoDetail.convertFromJson(result?.asJsonObject)
    }

    override fun createRequest(params: JsonObject): Request {
        return MultiAnalyseRequest(params)
    }

    override fun createResultHolder(): ResultHolder<IVideoDetail> {
        return DefaultResultHolder()
    }

    override fun saveCommentParams(
        requestParam: IRequestDetailParam,
        parseResult: JsonObject?
    ) {
        // commentList is read as a string, and the safe calls pass null when parseResult or the
        // field is missing.
        val commentParams = CommentParser.parse(parseResult?.get("commentList")?.asString)
        // Only the xsrf token passes through tokenFormat before it is stored.
        YoutubeParamsMap.getInstance().put(
            YoutubeParamsMap.xsrfTokenPrefix + requestParam.url,
            JsonUtils.getString(commentParams, "xsrfToken").tokenFormat()
        )
        YoutubeParamsMap.getInstance().put(
            YoutubeParamsMap.endpointPrefix + requestParam.url,
            JsonUtils.getString(commentParams, "endpoint")
        )
        YoutubeParamsMap.getInstance().put(
            YoutubeParamsMap.CLICK_TRACKING_KEY + requestParam.url,
            JsonUtils.getString(commentParams, "clickTrackingParams")
        )
    }

    /**
     * This writes the same three url-keyed slots as saveCommentParams, so whichever hook runs last
     * decides the stored values.
     */
    override fun savePaginationParams(
        requestParam: IRequestDetailParam,
        parseResult: JsonObject?
    ) {
        // The endpoint slot holds the "continuation" value here, replacing the comment endpoint
        // stored earlier.
        YoutubeParamsMap.getInstance().put(
            YoutubeParamsMap.endpointPrefix + requestParam.url,
            JsonUtils.getString(parseResult, "continuation")
        )
        YoutubeParamsMap.getInstance().put(
            YoutubeParamsMap.CLICK_TRACKING_KEY + requestParam.url,
            JsonUtils.getString(parseResult, "clickTrackingParams")
        )
        YoutubeParamsMap.getInstance().put(
            YoutubeParamsMap.xsrfTokenPrefix + requestParam.url,
            JsonUtils.getString(parseResult, "xsrfToken").tokenFormat()
        )
    }
}
