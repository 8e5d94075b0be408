/*
 * Normalises the request's "url" to an absolute address, runs the "pc" query and "pc.js" signed
 * steps through AnalyseRequest, and reports analytics for each run. onBegin logs a "begin" event.
 * onResult reads data.content.analyseInfo from the response and counts the run a success when it
 * holds any video or audio entry; otherwise it logs a failure event with status, code, message and
 * error details. logAnalyse sends every event as "multi_analyse" with the source url, login flag,
 * type, by and seq.
 */
package com.ixvonex.extractor.dex.youtube.analyse

import com.google.gson.JsonObject
import com.ixvonex.extractor.dex.analytics.AnalyticsFactory
import com.ixvonex.extractor.dex.core.account.getBaseUrl
import com.ixvonex.extractor.dex.core.account.isLogin
import com.ixvonex.extractor.dex.core.account.isRestricted
import com.ixvonex.extractor.dex.core.request.AnalyseRequest
import com.ixvonex.extractor.dex.core.request.model.RequestModel
import com.ixvonex.extractor.dex.core.util.JsonUtils
import com.ixvonex.extractor.dex.core.utils.completeUrl
import com.ixvonex.extractor.dex.youtube.analyse.pc.PcQueryRequest
import com.ixvonex.extractor.dex.youtube.analyse.signed.StsSignRequest

class MultiAnalyseRequest(
    requestParams: JsonObject
) : AnalyseRequest(requestParams) {
    /**
     * The getter builds a new map on every read, so each access gets fresh PcQueryRequest and
     * StsSignRequest instances.
     */
    override val requestMap: MutableMap<String, RequestModel>
        get() = mutableMapOf(
            "pc" to PcQueryRequest(),
            "pc.js" to StsSignRequest(serviceName)
        )

    init {
        // This changes the passed JsonObject in place, so the completed url is what later steps
        // read and what logAnalyse reports as "source".
        requestParams.addProperty(
            "url",
            JsonUtils.getString(
                requestParams,
                "url"
            ).completeUrl(getBaseUrl(requestParams))
        )
    }

    override fun onBegin(requestParams: JsonObject, by: String) {
        logAnalyse("begin", by)
    }

    override fun onResult(
        requestParams: JsonObject,
        response: JsonObject,
        by: String,
        time: Long
    ) {
        val resData = JsonUtils.getObject(response, "data")
        val resContent = JsonUtils.getObject(resData, "content")
        val resCode = JsonUtils.getInt(response, "code")
        val analyseInfo = JsonUtils.getObject(resContent, "analyseInfo")
        val videoList = JsonUtils.getArray(analyseInfo, "videoList")
        val audioList = JsonUtils.getArray(analyseInfo, "audioList")
        // Success depends only on these lists. A single video or audio entry counts as success
        // whatever the code says.
        val isEmpty = JsonUtils.isEmpty(videoList) && JsonUtils.isEmpty(audioList)
        val isLive = JsonUtils.getBoolean(resContent, "isLive")
        // For example, code 10003 gives "request error" and code 0 or below gives "parse error". A
        // code of 200 uses content "status", or "200" when that field is absent.
        val status = when {
            resCode >= 10000 -> "request error"
            resCode <= 0 -> "parse error"
            else -> JsonUtils.getString(resContent, "status", resCode.toString())
        }
        // The message inside content comes first. The top-level response "msg" is used only when
        // it is empty or missing.
        var msg = JsonUtils.getString(resContent, "msg", "")
            .ifEmpty {
                JsonUtils.getString(response, "msg")
            }
        if (!isEmpty) {
            logAnalyse(
                "succ",
                by,
                "time" to time.toString(),
                "live" to if (isLive) "1" else "0",
            )
        } else {
            var errorInfo = ""
            // The message may carry extra error details after ">>"
            if (msg.contains(">>")) {
                // split cuts at every ">>" but only the first two pieces are kept. For example,
                // "Blocked>>geo>>x" gives msg "Blocked" and errorInfo "geo", and "x" is dropped.
                val msgArr = msg.split(">>")
                if (msgArr.size > 1) {
                    msg = msgArr[0]
                    errorInfo = msgArr[1]
                }
            }
            // The event type comes from the response "type" field and defaults to "fail".
            logAnalyse(
                JsonUtils.getString(response, "type", "fail"),
                by,
                "live" to if (isLive) "1" else "0",
                "status" to status,
                "code" to resCode.toString(),
                "time" to time.toString(),
                "error_info" to errorInfo,
                "restrict" to if (requestParams.isRestricted) "1" else "0",
                "msg" to msg
            )
        }
    }

    @Suppress("SameParameterValue")
    private fun logAnalyse(
        type: String,
        by: String,
        vararg extras: Pair<String, String>
    ) {
        // The common fields come first and the caller's extras are spread after them.
        AnalyticsFactory.logger.log(
            "multi_analyse",
            "source" to JsonUtils.getString(requestParams, "url"),
            "login" to if (requestParams.isLogin) "1" else "0",
            "type" to type,
            "by" to by,
            "seq" to seq,
            *extras
        )
    }
}
