// Stand-in for the host app's base module: any item of a list the host shows.
package com.ixvonex.extractor.base.ytb.model

interface IBaseItem
