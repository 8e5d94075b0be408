// Stand-in for the host app's base module: a video's detail as the host reads it.
package com.ixvonex.extractor.base.ytb.model

interface IVideoDetail
