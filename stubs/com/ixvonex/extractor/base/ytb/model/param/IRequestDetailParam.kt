// Stand-in for the host app's base module: what the host passes to a video request.
package com.ixvonex.extractor.base.ytb.model.param

interface IRequestDetailParam {
    val url: String
}
