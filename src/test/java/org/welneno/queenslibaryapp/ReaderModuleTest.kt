/*
 * Tests ReaderModule through ReactHost. host.call's result is read as the values the module
 * answered with: [true] on success, or [false, error JSON] on failure. Adobe requests are answered
 * by test executors set on ReaderModule.adobeDrm. These are built by answering, which turns each
 * connector call into its method name and receiver, so a test can reply with onActivation,
 * onComplete or onError.
 */
package org.welneno.queenslibaryapp

import android.app.Activity
import android.content.Context
import android.os.Looper
import java.lang.reflect.Proxy
import org.belrato.drm.core.AdobeAdeptConnectorType
import org.belrato.drm.core.AdobeAdeptExecutorType
import org.belrato.drm.core.AdobeAdeptReceiverType
import org.belrato.drm.core.AdobeDeviceID
import org.belrato.drm.core.AdobeUserID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.extensions.getPublication
import org.readium.r2.shared.publication.Locator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welneno.queenslibaryapp.d2.D2Database
import org.welneno.queenslibaryapp.d2.EpubActivity
import org.welneno.queenslibaryapp.example.ReactHost

@RunWith(RobolectricTestRunner::class)
class ReaderModuleTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = ReactHost(activity) { _, _ -> }

    /**
     * Reads the loan at a fixed acsm URL for the given identifier, as user "ann" with password
     * "pw".
     */
    private fun read(identifier: String) = host.call { host.reader.read("file:///loan.acsm", identifier, "ann", "pw", it) }

    private fun deactivate() = host.call { host.reader.deactivate("ann", "pw", it) }

    /**
     * An executor of the test's own that runs each request at once, answering it by its name.
     */
    private fun answering(answer: (String, AdobeAdeptReceiverType) -> Unit) = object : AdobeAdeptExecutorType {
        // Runs the procedure at once, on the calling thread. The proxy forwards any connector
        // method with its name and its first argument as the receiver.
        override fun execute(procedure: (AdobeAdeptConnectorType) -> Unit) = procedure(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdobeAdeptConnectorType::class.java)) { _, method, args ->
                answer(method.name, args[0] as AdobeAdeptReceiverType)
            } as AdobeAdeptConnectorType
        )
    }

    /**
     * Fails every request with errorCode, whatever its name.
     */
    private fun refusing(errorCode: String) = answering { _, receiver -> receiver.onError(errorCode) }

    @Test
    fun readOpensADownloadedBookOnItsSavedProgression() {
        activity.placeBook("b1")
        val database = D2Database(activity)
        database.books.saveBook("b1", "ann")
        val bookId = database.books.get("b1", "ann")!!.id!!
        val saved = Locator("/OEBPS/text/chapter2.xhtml", "application/xhtml+xml", locations = Locator.Locations(progression = 0.5))
        // The saved progression is the locator the module is expected to open on.
        database.locators.saveProgression(bookId, saved)

        assertEquals(listOf(true), read("b1"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(EpubActivity::class.java.name, intent.component!!.className)
        assertEquals("urn:uuid:small-book", intent.getPublication()!!.metadata.identifier)
        assertEquals(bookId, intent.getLongExtra("bookId", -1))
        // The locators are compared as JSON text, which checks every field at once.
        assertEquals(saved.toJSON().toString(), (intent.getSerializableExtra("locator") as Locator).toJSON().toString())
    }

    @Test
    fun readOfADownloadedBookThatOpensRestrictedIsRefused() {
        activity.placeBook("b7", "protected.epub")
        val (opened, error) = read("b7")
        assertEquals(false, opened)
        // A protected book with no rights file is refused with this message under "error".
        assertEquals("The Adobe rights file of book.epub is missing", JSONObject(error as String).getString("error"))
    }

    @Test
    fun aDeviceActivatedForAnotherUserIsActivatedOffTheMainThread() {
        // The stored user differs from the one the device reports, u2, so the module goes on to
        // activate.
        activity.getSharedPreferences("queens.adobe", Context.MODE_PRIVATE).edit().putString("userID", "u1").commit()
        val activatedOnMain = mutableListOf<Boolean>()
        ReaderModule.adobeDrm = answering { request, receiver ->
            if (request == "getDeviceActivations") {
                receiver.onActivation(AdobeUserID("u2"), AdobeDeviceID("d2"))
                receiver.onComplete()
            } else {
                // Records, for each request other than the listing, whether it ran on the main
                // looper.
                activatedOnMain.add(Looper.myLooper() == Looper.getMainLooper())
                receiver.onError("E_ACT_TOO_MANY_ACTIVATIONS")
            }
        }
        // E_ACT_TOO_MANY_ACTIVATIONS maps to code "5".
        assertEquals(listOf(false, """{"code": "5", "error": "Too many activations."}"""), read("b8"))
        // Exactly one such request was made, and it was made off the main thread.
        assertEquals(listOf(false), activatedOnMain)
    }

    @Test
    fun readOfABookNotDownloadedIsRefusedEachTime() {
        repeat(2) {
            // The same refusal, code "16", comes back on both calls.
            assertEquals(listOf(false, """{"code": "16", "error": "Not ready."}"""), read("b2"))
        }
    }

    @Test
    fun downloadsListsTheBooksUntilDeleted() {
        // With no books the answer is an empty string; otherwise it is the identifiers joined by
        // commas, in no set order.
        assertEquals(listOf(""), host.call { host.reader.downloads(it) })
        activity.placeBook("b3")
        activity.placeBook("b4")
        assertEquals(setOf("b3", "b4"), (host.call { host.reader.downloads(it) }.single() as String).split(",").toSet())
        assertEquals(listOf(true), host.call { host.reader.delete("b3", "ann", it) })
        // After delete, only b4 remains.
        assertEquals(listOf("b4"), host.call { host.reader.downloads(it) })
    }

    @Test
    fun deactivateIsRefusedAndMapped() {
        assertEquals(listOf(false, """{"code": "16", "error": "Not ready."}"""), deactivate())
    }

    @Test
    fun adobeErrorsAreMappedByTheFirstWordOfTheirCode() {
        // Only the first word of the code is looked up, so the trailing text does not change the
        // mapping to "4".
        ReaderModule.adobeDrm = refusing("E_AUTH_FAILED bad password")
        assertEquals(listOf(false, """{"code": "4", "error": "Authentication failed."}"""), read("b5"))
        ReaderModule.adobeDrm = refusing("E_NOT_IN_THE_TABLE")
        // A code missing from the table maps to "0", "Unknown.".
        assertEquals(listOf(false, """{"code": "0", "error": "Unknown."}"""), read("b5"))
        ReaderModule.adobeDrm = refusing("E_ACT_NOT_READY")
        assertEquals(listOf(false, """{"code": "9", "error": "Device not activated."}"""), deactivate())
    }

    @Test
    fun anErrorThatIsNotAnAdobeFailureKeepsItsOwnText() {
        // The caller is interrupted while it waits for the activation, which never answers.
        ReaderModule.adobeDrm = object : AdobeAdeptExecutorType {
            override fun execute(procedure: (AdobeAdeptConnectorType) -> Unit) = Thread.currentThread().interrupt()
        }
        // The failure is not an Adobe one, so it has no code, and its text is null; both fields
        // read "null".
        assertEquals(listOf(false, """{"code": "null", "error": "null"}"""), read("b6"))
    }
}
