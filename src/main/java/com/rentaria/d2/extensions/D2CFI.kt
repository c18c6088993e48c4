/*
 * Pairs a string with optional position, range flag, components and endpoints.
 */
package com.rentaria.d2.extensions

data class D2CFI(var str: String, var spinePos: Int? = null, var range: Boolean = false, var base: Component? = null, var path: Component? = null, var start: Any? = null, var end: Any? = null)
