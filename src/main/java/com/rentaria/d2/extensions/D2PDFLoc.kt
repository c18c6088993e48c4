/*
 * Holds a location string and its optional parsed page index.
 */
package com.rentaria.d2.extensions

data class D2PDFLoc(var str: String, var pageIndex: Int? = null)
