/*
 * Holds one playlist as a listing shows it, and every field is a String that starts empty.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.playlist

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class PlaylistItem : BaseBean(), IBaseItem {
    var id = ""
    var url = ""
    var title = ""
    var image = ""
    var videoCount = ""
    var channelName = ""
}
