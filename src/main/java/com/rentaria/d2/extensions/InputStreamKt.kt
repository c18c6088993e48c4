/*
 * Copies a stream into a file at the given path.
 */
package com.rentaria.d2.extensions

import java.io.File
import java.io.InputStream

fun InputStream.toFile(path: String) {
    // use closes both streams even when the copy throws.
    use { input ->
        File(path).outputStream().use { input.copyTo(it) }
    }
}
