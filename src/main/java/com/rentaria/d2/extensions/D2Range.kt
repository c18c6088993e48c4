/*
 * Holds mutable start and end offsets as integers.
 */
package com.rentaria.d2.extensions

data class D2Range(var offsetStart: Int, var offsetEnd: Int)
