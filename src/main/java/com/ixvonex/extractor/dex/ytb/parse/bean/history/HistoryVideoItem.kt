package com.ixvonex.extractor.dex.ytb.parse.bean.history

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItem
import com.ixvonex.extractor.dex.ytb.parse.bean.video.VideoItemOption

/**
 * A watched video with the history page's own options (REMOVE), apart from the video's menu.
 */
class HistoryVideoItem(val video: VideoItem) : BaseBean(), IBaseItem {
    val optionList = mutableListOf<VideoItemOption>()
}
