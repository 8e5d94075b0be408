/*
 * Holds a video's detail and, through analyseInfo, its stream lists; convertFromJson maps a Gson
 * tree onto it.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.video

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixvonex.extractor.base.ytb.model.IVideoDetail
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

/** A video's detail as PcResponseMapper builds it. */
class VideoDetail : BaseBean(), IVideoDetail {
    var id: String = ""
    var title: String = ""
    var author: String = ""
    var image: String = ""
    /** In seconds. */
    var duration: Long = 0
    var viewCount: Long = 0
    var isLive: Boolean = false
    var status: String = ""
    var msg: String = ""
    var analyseInfo: AnalyseInfo? = null

    companion object {
        /**
         * Returns null for a null tree and for any exception Gson throws, such as text where a
         * number is expected. Keys absent from the tree keep the defaults above.
         */
        fun convertFromJson(json: JsonObject?): VideoDetail? {
            if (json == null) return null
            return try {
                Gson().fromJson(json, VideoDetail::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }
}
