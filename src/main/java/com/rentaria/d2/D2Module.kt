/*
 * Sets up a local Readium HTTP server and a Streamer with Adobe Adept content protection, then
 * opens an EPUB and passes a filled reader Intent to a callback. The constructor picks a free
 * port, starts the top-level server and injects the search script and style assets into it, then
 * builds the Streamer. openEpub opens the asset on a coroutine, registers the publication with
 * that same server, and stores the port in shared preferences before calling the callback.
 */
package com.rentaria.d2

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.belrato.drm.adobe.AdobeAdeptContentProtection
import org.belrato.drm.core.AdobeAdeptFileAsset
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.extensions.putPublication
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.publication.services.protectionError
import org.readium.r2.shared.publication.services.isRestricted
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.streamer.Streamer
import org.readium.r2.streamer.server.Server
import timber.log.Timber

open class D2Module(
    private val context: Context,
) {
    var r2Streamer: Streamer

    interface IntentCallback {
        fun onComplete(intent: Intent)
    }

    init {

        // 0 means that the server will take any available port
        val serverSocket = ServerSocket(0)
        serverSocket.close()
        r2ServerPort = serverSocket.localPort
        // r2server and r2ServerPort are top-level, so each new D2Module replaces whatever a
        // previous one assigned.
        r2server = Server(
            r2ServerPort,
            context,
        )
        try {
            // Start is skipped if the server is already running, and the assets are injected only
            // when it is alive after that.
            if (!r2server.isAlive) {
                r2server.start()
            }
            if (r2server.isAlive) {
                // Adding the custom readium js script
                // Adding the css for highlighting readium-search item
                var inputStream = context.assets.open("Search/mark.js")
                r2server.loadCustomResource(inputStream, "mark.js", Injectable.Script)
                inputStream = context.assets.open("Search/search.js")
                r2server.loadCustomResource(inputStream, "search.js", Injectable.Script)
                inputStream = context.assets.open("Search/mark.css")
                r2server.loadCustomResource(inputStream, "mark.css", Injectable.Style)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val contentProtections = listOfNotNull(
            AdobeAdeptContentProtection(),
        )

        // Create the Streamer used to open publications.
        r2Streamer = Streamer(
            context,
            contentProtections = contentProtections,
        )
    }

    fun openEpub(
        activity: Activity,
        publicationPath: String,
        fileName: String,
        documentId: String,
        isbn: String,
        isDisableDeviceLock: Boolean,
        locator: String?,
        readIntent: Intent,
        completion: IntentCallback,
    ) {
        val mediaType = MediaType.EPUB
        // The rights and encryption files are taken from beside the EPUB, so /x/book.epub gives
        // /x/rights.xml and /x/encryption.xml. A path without book.epub leaves both equal to the
        // EPUB path.
        val aux = publicationPath.replace("book.epub", "rights.xml")
        val file = File(publicationPath)
        val auxFile = File(aux)
        val asset = AdobeAdeptFileAsset(FileAsset(file, mediaType), auxFile)
        val drm = DRM(DRM.Brand.adobe)
        val encryptionFile = publicationPath.replace("book.epub", "encryption.xml")

        // A null locator leaves initialLocator null, while a string that is not JSON throws here,
        // before the coroutine starts.
        val initialLocator: Locator? = locator?.let {
            val locationJson = JSONObject(it)
            Locator.fromJSON(locationJson)
        }
        // Opening runs on GlobalScope, so openEpub returns at once. completion is called later,
        // off the calling thread, and only for a publication that opens and is not restricted.
        // Failures and restrictions are only logged.
        GlobalScope.launch {
            val publication = r2Streamer.open(
                asset,
                allowUserInteraction = true,
                sender = activity,
                drm = drm,
                adeptEncryption = encryptionFile,
            )
            if (publication.isFailure) {
                val exception = publication.exceptionOrNull()!!
                Timber.d(exception)
            }

            if (publication.isSuccess) {
                val pub = publication.getOrThrow()

                if (pub.isRestricted) {
                    Timber.d(pub.toString())
                    pub.protectionError?.let { error ->
                        Timber.d(error)
                    }
                } else {
                    Timber.d(pub.toString())
                    // The publication is served under /fileName, so fileName book1 gives /book1.
                    val url = "/%s".format(fileName)
                    r2server.addEpub(
                        pub,
                        null,
                        url,
                        activity.filesDir.path + "/" + Injectable.Style.rawValue + "/UserProperties.json",
                    )

                    val sharedPref = activity.getSharedPreferences(
                        "org.readium.r2.settings",
                        Context.MODE_PRIVATE,
                    )
                    // The key falls back to the title when there is no identifier, so identifier
                    // urn:x gives the key urn:x-publicationPort, which holds the port as a string.
                    val id = pub.metadata.identifier ?: pub.metadata.title
                    sharedPref.edit().putString("$id-publicationPort", r2ServerPort.toString()).apply()

                    readIntent.putExtra("publicationPath", publicationPath)
                    readIntent.putExtra("publicationFileName", fileName)
                    readIntent.putExtra("locator", initialLocator)
                    readIntent.putPublication(pub)

                    completion.onComplete(readIntent)
                }
            }
        }
    }
}
