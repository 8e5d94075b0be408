/*
 * Plain mutable result holder that starts at code 0, with an empty msg and null data.
 */
package com.ixvonex.extractor.dex.core.result

class DefaultResultHolder<T> : ResultHolder<T> {
    override var code: Int = 0
    override var msg: String = ""
    override var data: T? = null
}
