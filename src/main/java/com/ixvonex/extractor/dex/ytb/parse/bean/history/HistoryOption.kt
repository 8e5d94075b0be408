package com.ixvonex.extractor.dex.ytb.parse.bean.history

import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

/**
 * One of the history page's actions: clear (DELETE), or pause / resume (PAUSE_OUTLINED,
 * PLAY_OUTLINED).
 */
class HistoryOption : BaseBean() {
    var type = ""
    var url = ""
    var trackingParams = ""
    var feedbackToken = ""
}
