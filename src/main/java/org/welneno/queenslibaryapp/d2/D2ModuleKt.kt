@file:JvmName("D2ModuleKt")

package org.welneno.queenslibaryapp.d2

/**
 * Mutable global directory name whose accessors simply store and return it.
 */
var R2DIRECTORY = "r2"
    get() = field
    set(value) {
        field = value
    }

var eventDelegate: D2ModuleDelegate? = null
