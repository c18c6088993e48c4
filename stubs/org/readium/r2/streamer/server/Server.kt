/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.streamer.server.Server, which no
 * registry serves, on NanoHTTPD: the local HTTP server that the reader's WebView loads pages from.
 */
package org.readium.r2.streamer.server

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.publication.Publication

/**
 * Serves each added publication's resources at <fileName><href>, and the custom resources at
 * /<injectable>/<name>; HTML pages get the custom resources linked in and the user properties
 * applied.
 */
class Server(port: Int, val context: Context) : NanoHTTPD("127.0.0.1", port) {

    private class Epub(val publication: Publication, val userPropertiesPath: String?)

    private val customResources = LinkedHashMap<String, Pair<ByteArray, Injectable>>()
    private val epubs = ConcurrentHashMap<String, Epub>()

    @Synchronized
    fun loadCustomResource(inputStream: InputStream, name: String, injectable: Injectable) {
        customResources["/${injectable.rawValue}/$name"] = inputStream.use { it.readBytes() } to injectable
    }

    fun addEpub(publication: Publication, container: Any?, fileName: String, userPropertiesPath: String?) {
        epubs[fileName] = Epub(publication, userPropertiesPath)
    }

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri
        synchronized(this) { customResources[path] }?.let { (bytes, injectable) ->
            return bytes(bytes, if (injectable == Injectable.Script) "text/javascript" else "text/css")
        }
        for ((fileName, epub) in epubs) {
            if (!path.startsWith("$fileName/")) continue
            val link = epub.publication.linkWithHref(path.removePrefix(fileName)) ?: continue
            val data = runBlocking { epub.publication.get(link).read() }
            if (data.isFailure) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, data.exceptionOrNull()?.message)
            }
            val type = link.type ?: "application/octet-stream"
            if (!type.contains("html")) return bytes(data.getOrThrow(), type)
            return bytes(injectInto(String(data.getOrThrow()), epub.userPropertiesPath).toByteArray(), type)
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: $path")
    }

    /**
     * Every response is the whole body with status 200, whatever Range header the request sends,
     * unlike the Readium streamer's server, which answers range requests with partial content.
     */
    private fun bytes(bytes: ByteArray, type: String): Response =
        newFixedLengthResponse(Response.Status.OK, type, bytes.inputStream(), bytes.size.toLong())

    private fun injectInto(html: String, userPropertiesPath: String?): String {
        val links = synchronized(this) { customResources.toList() }.joinToString("") { (path, resource) ->
            if (resource.second == Injectable.Script) "<script type=\"text/javascript\" src=\"$path\"></script>"
            else "<link rel=\"stylesheet\" type=\"text/css\" href=\"$path\"/>"
        }
        val properties = userPropertiesPath?.let { File(it) }?.takeIf { it.exists() }?.let { file ->
            val json = JSONArray(file.readText())
            (0 until json.length()).joinToString(" ") {
                "${json.getJSONObject(it).getString("name")}: ${json.getJSONObject(it).getString("value")};"
            }
        }
        val page = html.replaceFirst("</head>", "$links</head>")
        return if (properties == null) page else page.replaceFirst(Regex("<html\\b"), "<html style=\"$properties\"")
    }
}
