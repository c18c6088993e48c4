package com.rentaria.d2.extensions

/**
 * Both ends of a DOM range, as the CSS selector of each container element, the index of the text
 * node in it and the offset in that node.
 */
data class RangeInfo(
    var startContainerElementCssSelector: String,
    var startContainerChildTextNodeIndex: Int,
    var startOffset: Int,
    var endContainerElementCssSelector: String,
    var endContainerChildTextNodeIndex: Int,
    var endOffset: Int
)
