/*
 * A request object whose suspending execute call returns an untyped result.
 */
package com.ixvonex.extractor.dex.core.request.model

interface Request {
    suspend fun execute(): Any
}
