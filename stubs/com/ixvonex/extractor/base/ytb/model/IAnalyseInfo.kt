// Stand-in for the host app's base module: a video's streams as the host reads them.
package com.ixvonex.extractor.base.ytb.model

interface IAnalyseInfo
