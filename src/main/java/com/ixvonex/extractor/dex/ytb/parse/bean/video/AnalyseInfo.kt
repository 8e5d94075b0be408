package com.ixvonex.extractor.dex.ytb.parse.bean.video

import com.ixvonex.extractor.base.ytb.model.IAnalyseInfo
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

/** A video's streams: video formats (with or without sound) and audio-only formats. */
class AnalyseInfo : BaseBean(), IAnalyseInfo {
    var videoList: MutableList<StreamFormat> = mutableListOf()
    var audioList: MutableList<StreamFormat> = mutableListOf()
}
