/*
 * Holds one video as a listing shows it: counts and times stay as display text, and optionList
 * collects its menu actions.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.video

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class VideoItem : BaseBean(), IBaseItem {
    var id = ""
    var url = ""
    var originalUrl = ""
    var title = ""
    var image = ""
    var duration = ""
    var viewCount = ""
    var publishTime = ""
    var channelName = ""
    var channelId = ""
    var channelUrl = ""
    var percentWatched = 0
    var optionList = mutableListOf<VideoItemOption>()
}
