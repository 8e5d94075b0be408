// A plain stand-in for the maker's error collection, which is not part of this module: it logs
// the service, the message and the body's length instead of sending them anywhere.
package com.ixvonex.extractor.dex.core.report

import com.ixvonex.extractor.dex.core.util.LogUtils

class ErrorReporter {

    fun report(serviceName: String, body: String, message: String) {
        LogUtils.logger.tag("ErrorReporter")
            .warn("%s: %s (body %d chars)", serviceName, message, body.length)
    }
}
