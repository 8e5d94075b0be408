// Stand-in for the host app's base module: a response as the host's HTTP client gives it back.
package com.ixvonex.extractor.base.http

class HotFixResponse {
    var isSuccessful: Boolean = false
    var code: Int = 0
    var response: String? = null
}
