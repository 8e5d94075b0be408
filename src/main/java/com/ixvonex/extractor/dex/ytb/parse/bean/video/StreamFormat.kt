/*
 * Describes one stream: its direct url, itag, mime type, quality texts and bitrate, with empty and
 * zero defaults.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.video

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

/** One stream with a direct url. */
class StreamFormat : BaseBean() {
    var itag: Int = 0
    var url: String = ""
    var mimeType: String = ""
    var quality: String = ""
    var qualityLabel: String = ""
    var bitrate: Long = 0
}
