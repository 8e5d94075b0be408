// Stand-in for the host app's base module: the request the dex hands to the host's HTTP client.
package com.ixvonex.extractor.base.http

class HotFixRequest(var url: String, val requestMethod: HotFixRequestMethod) {
    var header: Map<String, String>? = null
    var requestBody: HotFixRequestBody? = null

    class HotFixRequestBody {
        var bodyJson: String = ""
    }
}
