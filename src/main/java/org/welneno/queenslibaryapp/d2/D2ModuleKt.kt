@file:JvmName("D2ModuleKt")

package org.welneno.queenslibaryapp.d2

/**
 * Mutable global directory name.
 */
var R2DIRECTORY = "r2"

var eventDelegate: D2ModuleDelegate? = null
