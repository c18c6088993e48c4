package com.rentaria.d2

import android.app.Activity
import android.content.Intent
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.extensions.getPublication
import org.readium.r2.shared.publication.Locator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.welneno.queenslibaryapp.fetch
import org.welneno.queenslibaryapp.placeBook
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class D2ModuleTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = D2Module(activity)
    /**
     * A blocking queue lets the test thread wait for a callback that may run on another thread;
     * poll with a timeout gives null when none came.
     */
    private val opened = LinkedBlockingQueue<Intent>()

    /**
     * Every open uses the same file name and fixed arguments; only the book path and the locator
     * JSON change.
     */
    private fun open(path: String, locator: String? = null) =
        module.openEpub(activity, path, "book.epub", "doc", "isbn", false, locator, Intent(), object : D2Module.IntentCallback {
            override fun onComplete(intent: Intent) {
                opened.add(intent)
            }
        })

    private fun served(href: String) = fetch("http://127.0.0.1:$r2ServerPort$href")

    /**
     * Removes the tree planted by the rights test, so its logging does not reach later tests.
     */
    @After
    fun uproot() = Timber.uprootAll()

    @Test
    fun openEpubFillsTheIntentAndTheServerServesTheBookWithTheSearchAssets() {
        val path = activity.placeBook("b1")
        open(path, """{"href":"/OEBPS/chapter1.xhtml","type":"application/xhtml+xml","locations":{"progression":0.25}}""")
        // Waits up to ten seconds for the callback; the !! fails the test when none arrives.
        val intent = opened.poll(10, TimeUnit.SECONDS)!!

        assertEquals(path, intent.getStringExtra("publicationPath"))
        assertEquals("book.epub", intent.getStringExtra("publicationFileName"))
        // The locator extra is the locator JSON passed to open, read back as a Locator, so its
        // progression is 0.25.
        assertEquals(0.25, (intent.getSerializableExtra("locator") as Locator).locations.progression!!, 0.0)
        val publication = intent.getPublication()!!
        assertEquals("urn:uuid:small-book", publication.metadata.identifier)
        assertEquals("A Small Book", publication.metadata.title)
        assertEquals(listOf("/OEBPS/chapter1.xhtml", "/OEBPS/text/chapter2.xhtml"), publication.readingOrder.map { it.href })
        assertEquals(listOf("Chapter One", "Chapter Two"), publication.tableOfContents.map { it.title })
        // The table of contents keeps nesting: the first entry's one child points at a fragment of
        // chapter one.
        assertEquals("/OEBPS/chapter1.xhtml#part", publication.tableOfContents[0].children.single().href)

        val (status, page) = served("/book.epub/OEBPS/chapter1.xhtml")
        assertEquals(200, status)
        // The two scripts and the stylesheet are injected together, right before the closing head
        // tag of the served page.
        assertTrue(page.contains("""<script type="text/javascript" src="/scripts/mark.js"></script><script type="text/javascript" src="/scripts/search.js"></script><link rel="stylesheet" type="text/css" href="/styles/mark.css"/></head>"""))
        assertTrue(served("/scripts/search.js").second.contains("new Mark(document.body)"))
        // A path that is not in the book answers 404 rather than an error page with status 200.
        assertEquals(404, served("/book.epub/OEBPS/missing.xhtml").first)
    }

    @Test
    fun aProtectedBookIsServedThroughItsLicense() {
        val path = activity.placeBook("b2", "protected.epub")
        // rights.xml is written next to the placed book.epub, in the same folder.
        File(path.replace("book.epub", "rights.xml")).writeText("<rights/>")
        open(path)
        opened.poll(10, TimeUnit.SECONDS)!!

        // Adobe refuses to decrypt here, so the protected chapter fails rather than showing its
        // stored bytes.
        assertEquals(500, served("/book.epub/OEBPS/text/chapter2.xhtml").first)
        // Chapter one of the same book is not protected, so its plain text is served.
        assertTrue(served("/book.epub/OEBPS/chapter1.xhtml").second.contains("The first words of the book."))
    }

    @Test
    fun aProtectedBookWithoutItsRightsOpensRestricted() {
        val logged = LinkedBlockingQueue<Throwable>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                t?.let { logged.add(it) }
            }
        })
        open(activity.placeBook("b3", "protected.epub"))

        // Without rights.xml the module logs a SecurityException; the tree keeps only the
        // throwables, and the first one is checked.
        assertTrue(logged.poll(10, TimeUnit.SECONDS) is SecurityException)
        // A short extra wait confirms that no intent follows the failure.
        assertNull(opened.poll(100, TimeUnit.MILLISECONDS))
    }

    @Test
    fun aLocatorThatIsNotJsonIsRefusedBeforeOpening() {
        // The bad locator throws on the calling thread, out of open itself, so no intent ever
        // reaches the queue.
        assertThrows(JSONException::class.java) { open(activity.placeBook("b4"), "{href:") }
    }
}
