package com.rentaria.d2.extensions

/**
 * The character offset that ends a CFI path; textNodeIndex is set by parseComponent.
 */
data class Terminal(var offset: Int?, var textNodeIndex: Int?)
