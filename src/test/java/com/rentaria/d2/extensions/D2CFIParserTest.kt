/*
 * Tests D2CFIParser and the Locator id helpers against a publication built in memory with two
 * chapters. Its resource source throws, so every result comes from the links and the CFI text
 * alone. Chapter two appears both in the reading order and as a table-of-contents entry with one
 * child, which gives highlights their title. selection builds an unconverted highlight whose
 * partial CFI is range.
 */
package com.rentaria.d2.extensions

import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.html.DomRange
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class D2CFIParserTest {

    private val chapter2 = "/OEBPS/chapter2.xhtml"
    private val publication = Publication(
        Publication.Metadata("id", "Title"),
        listOf(Link("/OEBPS/chapter1.xhtml"), Link(chapter2)),
        listOf(Link(chapter2, title = "Two", children = listOf(Link(chapter2, title = "Two again")))),
        emptyList()
    ) { error("no resources") }

    /**
     * Start and end CFIs joined by "|": both ends lie in the element with id intro. The start is
     * at text node step /1, offset 3, and the end at step /3, offset 10.
     */
    private val range = "epubcfi(/6/4!/4/2[intro]/1:3)|epubcfi(/6/4!/4/2[intro]/3:10)"

    /**
     * The href is left empty; the converted locator takes chapter two's href from the CFI.
     */
    private fun selection(name: String) =
        Locator("", "application/xhtml+xml", locations = Locator.Locations(progression = 0.3, partialCfi = range), text = Locator.Text(name, null, "the context"))

    @Test
    fun theCfiFormsGiveTheirChapterAndSelector() {
        // /6/4 picks the second spine item, giving index 1. A leading "|" is skipped, and a path
        // with no epubcfi( gives null.
        assertEquals(1, D2CFIParser.getResourceIndex("epubcfi(/6/4!/4/2/1:3)"))
        assertEquals(1, D2CFIParser.getResourceIndex("|epubcfi(/6/4!/4/2/1:3)"))
        assertNull(D2CFIParser.getResourceIndex("/4/2/1:3"))
        // Step /4 under html becomes *:nth-child(2), and /2[intro] becomes #intro by its id; the
        // terminal /1:3 adds nothing to the selector.
        assertEquals("html>*:nth-child(2)>#intro", D2CFIParser.convertToCssSelector("epubcfi(/6/4!/4/2[intro]/1:3)"))
    }

    @Test
    fun aRangeBecomesAHighlightOfItsChapter() {
        val (locator, id) = D2CFIParser.convertLocator(selection("abcdefg"), publication)

        assertEquals(chapter2, locator.href)
        // The title joins the table-of-contents entry for chapter two and its child, "Two" and
        // "Two again", with ", ".
        assertEquals("Two, Two again", locator.title)
        assertEquals("#FFFF00", locator.color)
        // Conversion drops the progression the selection carried, 0.3.
        assertNull(locator.locations.progression)
        assertEquals("html>*:nth-child(2)>#intro", locator.locations.cssSelector)
        assertEquals("abcdefg", locator.text.highlight)
        val selector = "html>*:nth-child(2)>#intro"
        // Odd text steps map to text node indexes: /1 gives 0 and /3 gives 1, each end keeping its
        // offset.
        assertEquals(DomRange(DomRange.Point(selector, 0, 3), DomRange.Point(selector, 1, 10)), locator.locations.domRange)
        // The id hashes the range, then each end's selector, text index and offset in turn: range
        // + selector + "0" + "3" + selector + "1" + "10".
        assertEquals("R2_HIGHLIGHT_" + (range + selector + 0 + 3 + selector + 1 + 10).sha256(), id)
        assertEquals(id, locator.highlightFrameId())
        assertEquals(id, D2CFIParser.highlightRangeToSha256(locator))

        // Converted once, it is given back as it is.
        val again = D2CFIParser.convertLocator(locator, publication)
        // A locator that is already converted is returned as the same object, with the same id.
        assertSame(locator, again.first)
        assertEquals(id, again.second)
    }

    @Test
    fun aNameThatDoesNotSpanTheRangeGivesWayToTheContext() {
        // With "abc" the highlight comes from the context text, while "abcdefg" was kept as given.
        assertEquals("the context", selection("abc").convertHighlight(publication).text.highlight)
    }

    @Test
    fun idsOfBookmarksAndHighlights() {
        val bookmark = Locator("/c1.xhtml", "application/xhtml+xml", locations = Locator.Locations(progression = 0.5, position = 3))
        // A bookmark's id hashes href, progression and position, "/c1.xhtml", "0.5" and "3",
        // followed by the text "null".
        assertEquals("R2_BOOKMARK_" + "/c1.xhtml0.53null".sha256(), bookmark.generateId())
        val date = Date(0)
        // locationsToSha256 puts the date, formatted with the given pattern, in place of that last
        // piece.
        assertEquals(
            "R2_BOOKMARK_" + ("/c1.xhtml0.53" + SimpleDateFormat("yyyy").format(date)).sha256(),
            D2CFIParser.locationsToSha256(bookmark, date, "yyyy")
        )
        assertNull(bookmark.highlightFrameId())

        val highlight = D2CFIParser.convertLocator(selection("abcdefg"), publication).first
        // A highlight's id hashes the href, the range and both end points, followed by three
        // "null" pieces.
        assertEquals(
            "R2_HIGHLIGHT_" + (chapter2 + range + "html>*:nth-child(2)>#intro03html>*:nth-child(2)>#intro110nullnullnull").sha256(),
            highlight.generateId()
        )
        assertNotEquals(highlight.generateId(), D2CFIParser.locationsToSha256(highlight, Date(0), "yyyy"))
    }
}
