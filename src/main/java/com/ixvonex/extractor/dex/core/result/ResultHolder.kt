package com.ixvonex.extractor.dex.core.result

/** What RequestApi.request gives the host: the response's code and msg, and the converted data. */
interface ResultHolder<T> {
    var code: Int
    var msg: String
    var data: T?
}
