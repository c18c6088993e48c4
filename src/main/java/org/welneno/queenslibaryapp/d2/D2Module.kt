/*
 * Downloads Adobe-protected EPUBs from ACSM links, manages this device's Adobe activation, and
 * opens the result in the Readium-based reader. fulfillAndOpenR2Reader drives the flow.
 * fulfillEbookAndOpenReader either reuses an existing book.epub or checks the stored Adobe user ID
 * against the current activations, activates the device when needed, and then calls fulfill, which
 * writes book.epub and rights.xml into a per-book folder under r2Dir. The opened publication is
 * registered with r2server and handed to EpubActivity. The "queens.adobe" preferences hold the
 * user and device IDs that activation, fulfillment and deactivate all share.
 */
package org.welneno.queenslibaryapp.d2

import android.app.Activity
import android.content.Context
import androidx.core.util.Preconditions
import com.facebook.react.bridge.ReactApplicationContext
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.Duration
import org.jetbrains.anko.internals.AnkoInternals
import org.belrato.drm.core.AdobeAdeptFileAsset
import org.belrato.drm.core.AdobeUserID
import org.belrato.drm.core.AdobeVendorID
import org.belrato.simplified.AccountAuthenticationAdobeClientToken
import org.belrato.simplified.AdobeDRMExtensions
import org.belrato.simplified.files.FileUtilities
import org.welneno.queenslibaryapp.R
import org.welneno.queenslibaryapp.ReaderModule
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.extensions.putPublication
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.publication.asset.PublicationAsset
import org.readium.r2.shared.publication.services.protectionError
import org.readium.r2.shared.publication.services.isRestricted
import org.readium.r2.shared.util.mediatype.MediaType
import com.rentaria.d2.r2server
import com.rentaria.d2.r2ServerPort
import timber.log.Timber

/**
 * Each construction stores the given delegate in the package-level eventDelegate property,
 * replacing the delegate set by any earlier instance.
 */
class D2Module(val activity: Activity, reactApplicationContext: ReactApplicationContext, _eventDelegate: D2ModuleDelegate) :
    com.rentaria.d2.D2Module(activity.applicationContext) {

    /**
     * Root of the per-book folders: each identifier gets r2Dir/<identifier>/, which holds
     * book.epub, rights.xml and the encryption.xml path that is passed to the streamer.
     */
    private val r2Dir = File(this.activity.filesDir, R2DIRECTORY)

    /**
     * book.epub also marks a finished download, since fulfillEbookAndOpenReader skips all DRM work
     * when this file already exists.
     */
    private val EPUB_FILE_NAME = "book.epub"
    /**
     * fulfill writes the loan's serialized rights to this file next to book.epub, and the open
     * step finds it by swapping this name in for EPUB_FILE_NAME.
     */
    private val ADOBE_RIGHT_FILE_NAME = "rights.xml"
    /**
     * Vendor ID passed to both Adobe activation and deactivation.
     */
    private val VENDOR_ID = "welneno"

    init {
        org.welneno.queenslibaryapp.d2.eventDelegate = _eventDelegate

        val books = D2Database(activity).books
        val locators = D2Database(activity).locators
        books.get("", "")
        locators.getLocator(0, 0)

    }

    /**
     * Deactivates this device for the Adobe account and blocks the calling thread for up to 30
     * seconds per attempt, so up to 60 seconds in all. It first passes the stored userID. If that
     * attempt throws for any reason, a timeout included, it retries with the stored deviceID in
     * the user ID slot. Either success clears both IDs and reports true, and only a failure of the
     * second attempt reaches onError.
     */
    fun deactivate(username: String, password: String, callback: DeactivateDeviceForCurrentUserCallback) {
        val sharedPref = activity.getSharedPreferences("queens.adobe", Context.MODE_PRIVATE)
        // Missing entries default to the empty string.
        var deviceID = sharedPref.getString("deviceID", "")
        var userID = sharedPref.getString("userID", "")

        // The credentials are the username and password joined by a pipe, so "reader" and "pw1"
        // become "reader|pw1".
        val authData = String.format("%s|%s", username, password)
        val credentials = AccountAuthenticationAdobeClientToken.create(authData)

        var fut =
            AdobeDRMExtensions.deactivateDevice(
                ReaderModule.adobeDrm,
                { message -> Timber.d("DRM error $message") },
                { message -> Timber.d("DRM debug $message") },
                AdobeVendorID(VENDOR_ID),

                AdobeUserID(userID),
                credentials
            )
        try {
            fut.get(30, TimeUnit.SECONDS)
            // With both IDs removed, the next fulfillment finds no stored user and activates
            // again.
            sharedPref.edit().remove("deviceID").apply()
            sharedPref.edit().remove("userID").apply()
            callback.onComplete(true)
        } catch (ex: Exception) {
            fut =
                AdobeDRMExtensions.deactivateDevice(
                    ReaderModule.adobeDrm,
                    { message -> Timber.d("DRM error $message") },
                    { message -> Timber.d("DRM debug $message") },
                    AdobeVendorID(VENDOR_ID),

                    AdobeUserID(deviceID),
                    credentials
                )
            try {
                fut.get(30, TimeUnit.SECONDS)
                sharedPref.edit().remove("deviceID").apply()
                sharedPref.edit().remove("userID").apply()
                callback.onComplete(true)
            } catch (e: Exception) {
                callback.onError(e)
            }
        }

    }


    /*
    Open a book using R2 Reader
     */
    fun fulfillAndOpenR2Reader(
        acsmUrl: String,
        identifier: String,
        username: String,
        password: String,
        completion: ReadCallback
    ) {

        fulfillEbookAndOpenReader(acsmUrl, identifier, username, password, object : FulfillEbookAndOpenReaderCallback {
            override fun onComplete(localFilePath: File) {
                val mediaType = MediaType.EPUB
                val drm = DRM(DRM.Brand.adobe)
                // Swaps the file name in the path, so r2Dir/123/book.epub becomes
                // r2Dir/123/rights.xml, the file that fulfill wrote the loan into.
                val assetPath = localFilePath.toString().replace(EPUB_FILE_NAME, ADOBE_RIGHT_FILE_NAME)
                val assetFilePath = File(assetPath)
                // This path points to encryption.xml in the same folder as the EPUB and is passed
                // to the streamer as adeptEncryption.
                val songPath = localFilePath.toString().replace(EPUB_FILE_NAME, "encryption.xml")
                // Looks up the reading record for this identifier and user, and creates it on
                // first open so that book.id can serve the locator lookup and the activity extras.
                val books = D2Database(activity).books
                val locators = D2Database(activity).locators
                var book = books.get(identifier, username)
                if (book == null) {
                    books.saveBook(identifier, username)
                    book = books.get(identifier, username)
                }
                var locator: Locator? = null
                if (book != null) {
                    val id = book.id
                    if (id != null) {
                        // A stored locator, if any, is where the reader resumes; for a book with
                        // no saved position it stays null.
                        locator = locators.getLocator(id, 0)?.locator
                    }
                }


                // Pairs the EPUB with its rights file so the streamer can open the Adobe-protected
                // content.
                val asset = AdobeAdeptFileAsset(
                    FileAsset(
                        localFilePath,
                        mediaType
                    ), assetFilePath
                )
                // Opening runs in GlobalScope, so the completion callbacks arrive on a coroutine
                // thread and not on the caller's thread.
                GlobalScope.launch {

                    val openResult = r2Streamer.open(
                        asset as PublicationAsset,
                        drm = drm,
                        allowUserInteraction = true,
                        sender = activity,
                        adeptEncryption = songPath
                    )

                    // isFailure and isSuccess are exclusive, so each open reaches one of the two
                    // branches below.
                    if (openResult.isFailure) {
                        Timber.d(openResult.exceptionOrNull()!!)
                        completion.onError(openResult.exceptionOrNull())
                    }
                    if (openResult.isSuccess) {
                        val pub = openResult.getOrThrow()
                        // A publication that opened but is still restricted is reported with its
                        // protection error, which may be null.
                        if (pub.isRestricted) {
                            Timber.d(pub.toString())
                            pub.protectionError?.let { Timber.d(it) }
                            completion.onError(pub.protectionError)
                        } else {
                            // The server path is "/" plus the identifier, for example "/123".
                            val publicationPath = "/" + identifier

                            // Points to the reader's user settings file under filesDir, which is
                            // registered with the server along with the publication.
                            val userSettings = this@D2Module.activity.filesDir.path + "/" + Injectable.Style.rawValue + "/UserProperties.json"
                            r2server.addEpub(pub, null, publicationPath, userSettings)

                            val preferences = activity.getSharedPreferences(
                                "org.readium.r2.settings", Context.MODE_PRIVATE
                            )
                            // The port is saved under the publication's identifier, falling back
                            // to its title, so a book with identifier X gets the key
                            // "X-publicationPort".
                            val uuid = (pub.metadata.identifier ?: pub.metadata.title)
                            preferences.edit().putString("$uuid-publicationPort", r2ServerPort.toString()).apply()


                            // The extras give EpubActivity the local file path, the identifier as
                            // the file name, the database id and the resume locator.
                            val params = arrayOf("publicationPath" to localFilePath.absolutePath,"publicationFileName" to identifier,"bookId" to book!!.id, "locator" to locator )
                            val intent = AnkoInternals.createIntent(activity, EpubActivity::class.java, params)
                            intent.putPublication(pub)
                            activity.startActivity(intent)
                            completion.onComplete()
                        }
                    }


                }
            }

            // Errors from activation or fulfillment are passed through unchanged.
            override fun onError(error: Exception) {
                completion.onError(error)
            }

        })

    }

    /**
     * Result of deactivate; onComplete is only ever called with true.
     */
    interface DeactivateDeviceForCurrentUserCallback {
        fun onComplete(success: Boolean?)
        fun onError(error: Exception?)
    }

    /**
     * Result of fulfillAndOpenR2Reader. onComplete fires after EpubActivity starts, and onError
     * may carry null when a restricted publication has no protection error.
     */
    interface ReadCallback {
        fun onComplete()
        fun onError(error: Exception?)
    }

    /**
     * Internal result of fulfillEbookAndOpenReader, which carries the book.epub file and not its
     * folder.
     */
    interface FulfillEbookAndOpenReaderCallback {
        fun onComplete(localFile: File)
        fun onError(error: Exception)
    }

    /**
     * Result of checkDeviceActivatedForCurrentUser, called from a newly started thread.
     */
    interface CheckDeviceActivatedForCurrentUserCallback {
        fun onComplete(isActivated: Boolean)
        fun onError(error: Exception)
    }

    /**
     * Copies the whole stream into the file at path, creating or overwriting it; use closes both
     * streams even when the copy throws.
     */
    fun InputStream.toFile(path: String) {
        this.use { input ->
            FileOutputStream(File(path)).use { output ->
                input.copyTo(output)
            }
        }
    }


    /**
     * Ensures book.epub exists for the identifier before handing it to the callback. An existing
     * file completes at once on the caller's thread. Otherwise the stored userID decides: if it is
     * among the device's activations, fulfill uses it. If not, the device is activated, the
     * returned IDs are saved, and fulfill uses the new user ID. Every error along the way reaches
     * callback.onError.
     */
    private fun fulfillEbookAndOpenReader(
        acsm: String,
        bookIdentifier: String,
        username: String,
        password: String,
        callback: FulfillEbookAndOpenReaderCallback
    ) {
        val localFileDir = File(r2Dir, bookIdentifier)
        if (!localFileDir.exists()) {
            // mkdir creates only this last folder and relies on r2Dir already existing.
            localFileDir.mkdir()
        }
        val localFile = File(localFileDir, EPUB_FILE_NAME)
        var isEbookDownloaded = localFile.exists()
        if (!isEbookDownloaded) {

            val sharedPref = activity.getSharedPreferences("queens.adobe", Context.MODE_PRIVATE)
            // Reads the stored Adobe user ID; an absent entry yields "" and so counts as not
            // activated.
            val currentUserAdobeDeviceID = sharedPref.getString("userID", "")

            checkDeviceActivatedForCurrentUser(
                currentUserAdobeDeviceID,
                object : CheckDeviceActivatedForCurrentUserCallback {
                    override fun onComplete(isActivated: Boolean) {
                        if (!isActivated) {
                            // if device not activated, activate it
                            activateDeviceForCurrentUser(
                                VENDOR_ID,
                                username,
                                password,
                                object : ActivateDeviceForCurrentUserCallback {
                                    override fun onComplete(adobeUserID: String?, adobeDeviceID: String?) {
                                        // The IDs are saved before fulfilling so that later opens
                                        // and deactivate can find them.
                                        sharedPref.edit().putString("deviceID", adobeDeviceID).apply()
                                        sharedPref.edit().putString("userID", adobeUserID).apply()
                                        fulfill(
                                            adobeUserID!!,
                                            acsm,
                                            bookIdentifier,
                                            object : FulfillCallback {
                                                override fun onComplete(eBookDir: File) {
                                                    // The callback receives the book.epub path instead
                                                    // of the folder that fulfill reports.
                                                    callback.onComplete(localFile)
                                                }

                                                override fun onError(error: Exception) {
                                                    callback.onError(error)
                                                }
                                            })
                                    }

                                    override fun onError(error: Exception) {
                                        callback.onError(error)
                                    }

                                })
                        } else {
                            fulfill(
                                currentUserAdobeDeviceID!!,
                                acsm,
                                bookIdentifier,
                                object : FulfillCallback {
                                    override fun onComplete(eBookDir: File) {
                                        callback.onComplete(localFile)
                                    }

                                    override fun onError(error: Exception) {
                                        callback.onError(error)
                                    }
                                })
                        }
                    }

                    override fun onError(error: Exception) {
                        callback.onError(error)
                    }

                })

        } else {
            callback.onComplete(localFile)
        }
    }

    /**
     * Reports whether the given ID equals the user ID of any current device activation. A null or
     * empty ID reports false at once, without querying the DRM library.
     */
    private fun checkDeviceActivatedForCurrentUser(
        currentUserAdobeDeviceId: String?,
        callback: CheckDeviceActivatedForCurrentUserCallback
    ) {
        if (currentUserAdobeDeviceId == null || currentUserAdobeDeviceId.isEmpty()) {
            return callback.onComplete(false)
        }
        val activations = AdobeDRMExtensions.getDeviceActivations(ReaderModule.adobeDrm,
            { message -> Timber.d("DRM error $message") },
            { message -> Timber.d("DRM debug $message") })
        // With directExecutor the listener runs on the thread that completes the future. The work
        // then goes to a new thread, since an activation that follows blocks it, and get() there
        // does not block because the future is already done.
        activations.addListener(Runnable {
            Thread {
                try {
                    val userIDs = activations.get().map {
                        it.userID.value
                    }
                    // A plain string match against each activation's user ID.
                    val isActivated = userIDs.contains(currentUserAdobeDeviceId)
                    callback.onComplete(isActivated)
                } catch (e: ExecutionException) {
                    callback.onError(e)
                } catch (e: InterruptedException) {
                    callback.onError(e)
                }
            }.start()
        }, MoreExecutors.directExecutor())
    }


    /**
     * Activates the device for the vendor with the pipe-joined credentials, blocking for up to 30
     * seconds. The first activation returned supplies both IDs. An empty list fails checkState
     * with an IllegalStateException, which the catch routes to onError in the same way as a
     * timeout or an execution failure.
     */
    private fun activateDeviceForCurrentUser(
        vendorID: String,
        username: String,
        password: String,
        callback: ActivateDeviceForCurrentUserCallback
    ) {
        val authData = String.format("%s|%s", username, password)
        val credentials = AccountAuthenticationAdobeClientToken.create(authData)

        val future =
            AdobeDRMExtensions.activateDevice(
                ReaderModule.adobeDrm,
                { message -> Timber.d("DRM error $message") },
                { message -> Timber.d("DRM debug $message") },
                AdobeVendorID(vendorID),
                credentials
            )

        try {
            val activations = future.get(30, TimeUnit.SECONDS)
            // Guards the [0] indexing below.
            Preconditions.checkState(!activations.isEmpty(), "Must have returned at least one activation")
            val userIDText = activations[0].userID.value
            val deviceIDText = activations[0].deviceID.value
            callback.onComplete(userIDText, deviceIDText)
        } catch (ex: Exception) {
            callback.onError(ex)
        }
    }

    interface ActivateDeviceForCurrentUserCallback {
        abstract fun onComplete(adobeUserID: String?, adobeDeviceID: String?)
        abstract fun onError(error: Exception)

    }

    /**
     * Fulfills the ACSM on a new thread. It fetches the ACSM bytes, has the DRM library fulfill
     * them into a temporary file in cacheDir, waits for the result, and then stores the book and
     * its rights under r2Dir/<identifier>. Results and caught errors are delivered on the UI
     * thread.
     */
    fun fulfill(adobeUserID: String, acsmUrl: String, identifier: String, callback: FulfillCallback) {

        /*
         * Fulfill this book through the ACS.
         */

        Thread {
            try {
                // The temporary file gets a generated name in cacheDir, so concurrent fulfillments
                // do not share it.
                val temporary =
                    File.createTempFile(
                        "ADOBE-DRM",
                        "data",
                        this.activity.cacheDir)

                // The ACSM content is fetched synchronously on this worker thread; a malformed URL
                // throws MalformedURLException, which is an IOException, so it also ends in
                // onError.
                val future =
                    AdobeDRMExtensions.fulfill(
                        ReaderModule.adobeDrm,
                        { message -> Timber.d("DRM error $message") },
                        { message -> Timber.d("DRM debug $message") },
                        { message -> Timber.d("DRM test debug 1") },
                        { message -> Timber.d("DRM test debug 2") },
                        temporary,
                        URL(acsmUrl).readBytes(),
                        AdobeUserID(adobeUserID)
                    )

                // Three standard minutes is 180 seconds.
                val seconds = Duration.standardMinutes(3L).standardSeconds
                // The result destructures into the downloaded file and the loan whose serialized
                // rights are written below.
                val (downloadedTemporary, loan) = future.get(seconds, TimeUnit.SECONDS)
                if (downloadedTemporary.exists()) {
                    val localFileDir = File(r2Dir, identifier)
                    if (!localFileDir.exists()) {
                        localFileDir.mkdir()
                    }
                    val localFile = File(localFileDir, EPUB_FILE_NAME)
                    val theRightsXML = File(localFileDir, ADOBE_RIGHT_FILE_NAME + ".tmp")
                    // Copies the download to "book.epub.tmp", which becomes book.epub only once the
                    // rights are written, since an existing book.epub counts as fully fulfilled.
                    val theBook = File(localFileDir, EPUB_FILE_NAME + ".tmp")
                    // Copies the download rather than moving it, so the temporary stays in
                    // cacheDir until the delete below.
                    FileUtilities.fileCopy(downloadedTemporary, theBook)
                    // Writes the loan's serialized rights to rights.xml, staging them through
                    // rights.xml.tmp.
                    FileUtilities.fileWriteBytesAtomically(
                        File(localFileDir, ADOBE_RIGHT_FILE_NAME),
                        theRightsXML,
                        loan.serialized)
                    // A failed rename becomes an IOException and then onError, and book.epub stays
                    // absent.
                    if (!theBook.renameTo(localFile)) {
                        throw IOException("Could not rename $theBook to $localFile")
                    }
                    // The cached temporary file is removed only after the copy and the rename have
                    // succeeded.
                    downloadedTemporary.delete()

                    this.activity.runOnUiThread({
                        // Reports the folder, while fulfillEbookAndOpenReader forwards the file
                        // inside it.
                        callback.onComplete(localFileDir)
                    })
                } else {
                    // Reached when the DRM library returns a file that does not exist; a localized
                    // download-problem message is reported.
                    this.activity.runOnUiThread({
                        callback.onError(Exception(activity.getString(R.string.ProblemDownloadingBook)))
                    })
                }
            } catch (e: IOException) {
                // Each caught exception type is forwarded unchanged, on the UI thread.
                this.activity.runOnUiThread({
                    callback.onError(e)
                })
            } catch (e: InterruptedException) {
                this.activity.runOnUiThread({
                    callback.onError(e)
                })
            } catch (e: ExecutionException) {
                this.activity.runOnUiThread({
                    callback.onError(e)
                })
            } catch (e: TimeoutException) {
                this.activity.runOnUiThread({
                    callback.onError(e)
                })
            }
        }.start()
    }

    /**
     * Result of fulfill; every call to it is posted through runOnUiThread.
     */
    interface FulfillCallback {
        abstract fun onComplete(eBookDir: File)
        abstract fun onError(error: Exception)

    }
}
