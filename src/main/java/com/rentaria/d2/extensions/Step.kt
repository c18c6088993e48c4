package com.rentaria.d2.extensions

/**
 * One step of a CFI path: an element or text position, with the element's id when given.
 */
data class Step(var type: String, var index: Int, var id: String? = null)
