// Stand-in for the host app's base module: the HTTP methods the dex uses.
package com.ixvonex.extractor.base.http

enum class HotFixRequestMethod {
    GET, POST
}
