package org.welneno.queenslibaryapp.example

import android.app.Activity
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welneno.queenslibaryapp.R
import org.welneno.queenslibaryapp.d2.EpubActivity

/**
 * Does React Native's part for the "Reader" module: calls it as JS would, with the inputs given
 * as system properties, and prints what each callback and event gets. Run by the README's
 * example command, under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderExample {

    @Test
    fun run() {
        val epub = System.getProperty("epub")
        val identifier = System.getProperty("identifier", "book-1")
        val user = System.getProperty("user", "reader")
        val password = System.getProperty("password", "secret")
        val acsm = System.getProperty("acsm", "file:///dev/null")
        val calls = System.getProperty("calls", "read,downloads,delete,deactivate").split(",")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ReactHost(activity) { name, payload -> println("event $name: $payload") }
        if (epub != null) {
            // Fulfilment is refused here: the given EPUB stands where a fulfilled book lands.
            File(activity.filesDir, "r2/$identifier").mkdirs()
            File(epub).copyTo(File(activity.filesDir, "r2/$identifier/book.epub"), overwrite = true)
        }
        for (call in calls) when (call) {
            "read" -> {
                println("read: " + host.call { host.reader.read(acsm, identifier, user, password, it) })
                shadowOf(activity).nextStartedActivity?.let { intent ->
                    val reader = Robolectric.buildActivity(EpubActivity::class.java, intent).setup().get()
                    val url = shadowOf(reader.findViewById<WebView>(R.id.webView)).lastLoadedUrl
                    val status = (URL(url).openConnection() as HttpURLConnection).responseCode
                    println("reader shows: $url (HTTP $status)")
                }
            }
            "downloads" -> println("downloads: " + host.call { host.reader.downloads(it) })
            "delete" -> println("delete: " + host.call { host.reader.delete(identifier, user, it) })
            "deactivate" -> println("deactivate: " + host.call { host.reader.deactivate(user, password, it) })
        }
    }
}
