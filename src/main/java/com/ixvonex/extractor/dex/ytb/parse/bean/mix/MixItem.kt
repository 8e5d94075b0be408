/*
 * A mix result bean; videoCount is kept as text, not as a number.
 */
package com.ixvonex.extractor.dex.ytb.parse.bean.mix

import com.ixvonex.extractor.base.ytb.model.IBaseItem
import com.ixvonex.extractor.dex.ytb.parse.bean.BaseBean

class MixItem : BaseBean(), IBaseItem {
    var id = ""
    var url = ""
    var title = ""
    var image = ""
    var videoCount = ""
}
