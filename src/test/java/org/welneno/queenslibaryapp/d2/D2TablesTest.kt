/*
 * Tests D2Database's books and locators tables. Books are keyed by identifier and patron, and
 * bookId saves a book and returns its row id. Locators are stored per book with a type: 0 holds
 * the single reading progression, 1 bookmarks and 2 highlights, as the lists and lookups below
 * show. Lookups match on the locator's exact JSON together with its type and book.
 */
package org.welneno.queenslibaryapp.d2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class D2TablesTest {

    private val database = D2Database(RuntimeEnvironment.getApplication())
    private val books = database.books
    private val locators = database.locators

    private fun bookId(identifier: String = "b1"): Long {
        books.saveBook(identifier, "ann")
        // Both !! fail the test if the saved row or its id is missing.
        return books.get(identifier, "ann")!!.id!!
    }

    private fun locator(href: String, progression: Double? = null) =
        Locator(href, "application/xhtml+xml", locations = Locator.Locations(progression = progression))

    @Test
    fun aBookIsSavedOncePerIdentifierAndPatronAndMarkedDownloaded() {
        assertNull(books.get("b1", "ann"))
        val id = bookId()
        // Saving "b1" for "ann" again keeps the first row, while another patron gets a row of its
        // own.
        books.saveBook("b1", "ann")
        books.saveBook("b1", "bob")
        assertNotEquals(id, books.get("b1", "bob")!!.id)

        books.downloadBook("b1", "ann", "book.epub")
        val downloaded = books.get("b1", "ann")!!
        assertEquals(id, downloaded.id)
        assertEquals("book.epub", downloaded.local_filename)
        // downloadBook on a book already saved sets its file name but leaves download_date null.
        assertNull(downloaded.download_date)
        books.downloadBook("b2", "ann", "other.epub")
        // For a book not yet saved, downloadBook creates the row with a download date.
        assertNotNull(books.get("b2", "ann")!!.download_date)
    }

    @Test
    fun theProgressionIsOneLocatorPerBookReplacedOnEachSave() {
        val id = bookId()
        assertTrue(locators.saveProgression(id, locator("/c1.xhtml", 0.1)))
        // Adding a type-0 locator replaces the saved progression instead of adding a second one.
        assertTrue(locators.addLocator(id, 0, locator("/c2.xhtml", 0.2)))
        val progression = locators.getLocator(id, 0)!!
        assertEquals("/c2.xhtml", progression.locator.href)
        assertEquals(0.2, progression.locator.locations.progression!!, 0.0)
        // The progression is not a bookmark, so the bookmark list stays empty.
        assertTrue(locators.bookmarkList(id).isEmpty())
    }

    @Test
    fun bookmarksAndHighlightsAreFoundByTheirExactJsonAndType() {
        val id = bookId()
        val bookmark = locator("/c1.xhtml", 0.5)
        val highlight = locator("/c2.xhtml").apply { text = Locator.Text(null, "words") }
        assertTrue(locators.addLocator(id, 1, bookmark))
        assertTrue(locators.addLocator(id, 2, highlight))

        assertNotNull(locators.bookmarkExists(D2Locator(book_id = id, locator = bookmark, type = 1)))
        // A progression of 0.6 changes the JSON, so the bookmark stored at 0.5 is not found.
        assertNull(locators.bookmarkExists(D2Locator(book_id = id, locator = locator("/c1.xhtml", 0.6), type = 1)))
        // The highlight stored as type 2 is not found when looked up as type 1.
        assertNull(locators.bookmarkExists(D2Locator(book_id = id, locator = highlight, type = 1)))
        assertNotNull(locators.exists(D2Locator(book_id = id, locator = highlight, type = 2)))
        // The same highlight under another book's id is not found.
        assertNull(locators.exists(D2Locator(book_id = bookId("b2"), locator = highlight, type = 2)))
        assertEquals(listOf("/c1.xhtml"), locators.bookmarkList(id).map { it.locator.href })
        assertEquals(listOf("words"), locators.highlightList(id).map { it.locator.text.highlight })
    }

    @Test
    fun aLocatorIsUpdatedAndDeletedByItsId() {
        val id = bookId()
        locators.addLocator(id, 2, locator("/c1.xhtml"))
        val stored = locators.highlightList(id).single()
        stored.locator.color = "#FF0000"
        // updateLocator finds the row by the stored locator's id and writes its new color.
        assertTrue(locators.updateLocator(stored))
        assertEquals("#FF0000", locators.getLocator(stored.id!!)!!.locator.color)

        assertTrue(locators.deleteLocator(stored.id!!))
        assertNull(locators.getLocator(stored.id!!))
        // Deleting a row that is already gone returns false.
        assertFalse(locators.deleteLocator(stored.id!!))
    }

    @Test
    fun updateBookDatesOnlyABookThatExists() {
        val id = bookId()
        val before = books.get("b1", "ann")!!.modification_date
        // The short sleep lets the clock move, so the new modification date differs from the old
        // one.
        Thread.sleep(5)
        assertTrue(locators.updateBook(id))
        assertNotEquals(before, locators.getBook(id)!!.modification_date)
        // An id with no book row updates nothing and returns false.
        assertFalse(locators.updateBook(id + 100))
    }
}
