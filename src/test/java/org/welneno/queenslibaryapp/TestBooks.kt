package org.welneno.queenslibaryapp

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Puts a fixture EPUB where a fulfilled book lands, and returns its path.
 */
fun Context.placeBook(identifier: String, epub: String = "book.epub"): String {
    val book = File(filesDir, "r2/$identifier/book.epub")
    book.parentFile!!.mkdirs()
    javaClass.classLoader!!.getResourceAsStream(epub).use { input -> book.outputStream().use { input.copyTo(it) } }
    return book.path
}

/**
 * The status and body of a GET.
 */
fun fetch(url: String): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)
    return connection.responseCode to body.bufferedReader().use { it.readText() }
}
