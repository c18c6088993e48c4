/*
 * Tests small helpers: a Locator's color read as hex or as a JSON RGB object, Int colors written
 * as hex and JSON, the page index of a pdfloc, MediaOverlayDataSource.readAt over a byte array,
 * singleClick, InputStream.toFile and Context.color. The tests run under Robolectric, so views and
 * colors resolve without a device.
 */
package com.rentaria.d2.extensions

import android.graphics.Color
import android.view.View
import com.gallevex.cloudlibrary.ui.utils.singleClick
import com.rentaria.d2.MediaOverlayDataSource
import java.io.File
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the color matters to these tests; href and type are fixed.
     */
    private fun colored(color: String?) = Locator("/c.xhtml", "application/xhtml+xml", color = color)

    @Test
    fun locatorColorsAreReadAsHexOrJson() {
        // A hex color comes back unchanged, alpha included.
        assertEquals("#80FF0000", colored("#80FF0000").getHexColor())
        // A JSON color becomes #RRGGBB: green 255 gives "#00FF00".
        assertEquals("#00FF00", colored("""{"red":0,"green":255,"blue":0}""").getHexColor())
        assertEquals(Color.RED, colored("#FF0000").getRgbColor())
        assertEquals(Color.BLUE, colored("""{"red":0,"green":0,"blue":255}""").getRgbColor())
        assertEquals(255, colored("#00FF00").getJsonRgbColor()!!.getInt("green"))
        assertNull(colored(null).getHexColor())
        assertNull(colored(null).getRgbColor())
        // "yellow" is neither hex nor JSON, so reading it throws JSONException.
        assertThrows(JSONException::class.java) { colored("yellow").getHexColor() }
    }

    @Test
    fun intColorsDropTheirAlpha() {
        // 0x80FF0000 loses its alpha byte 0x80 and keeps red, giving "#FF0000".
        assertEquals("#FF0000", 0x80FF0000.toInt().toHexString())
        assertEquals("""{"red":255,"green":0,"blue":0}""", 0x80FF0000.toInt().toJsonString())
    }

    @Test
    fun thePageIndexIsTheSecondValueOfTheStartLocation() {
        // The page index is the second comma value inside pdfloc(...). With a leading "|" the
        // first location's value, 3, wins over 5.
        assertEquals(12, D2PDFLocParser.getPageIndex("pdfloc(a,12,b)"))
        assertEquals(3, D2PDFLocParser.getPageIndex("|pdfloc(a,3,b)|pdfloc(a,5,b)"))
    }

    @Test
    fun aMediaOverlayIsReadUpToItsEnd() {
        // The source holds bytes 0 to 9, so each byte equals its position.
        val source = MediaOverlayDataSource(ByteArray(10) { it.toByte() })
        val buffer = ByteArray(8)
        // Reading 4 bytes from position 2 into offset 1 copies bytes 2 to 5; buffer[0] keeps its
        // 0.
        assertEquals(4, source.readAt(2, buffer, 1, 4))
        assertArrayEquals(byteArrayOf(0, 2, 3, 4, 5), buffer.copyOf(5))
        // Only bytes 7 to 9 remain, so a request for 8 bytes returns 3.
        assertEquals(3, source.readAt(7, buffer, 0, 8))
        assertArrayEquals(byteArrayOf(7, 8, 9), buffer.copyOf(3))
        // At position 10, the end, the read returns -1.
        assertEquals(-1, source.readAt(10, buffer, 0, 1))
    }

    @Test
    fun aSecondClickWithinTheWindowIsDropped() {
        var clicks = 0
        val view = View(context)
        view.singleClick { clicks++ }
        view.performClick()
        // The second click comes straight after the first, inside the window, so it is dropped.
        view.performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun aStreamIsCopiedToAFileAndAColorIsResolved() {
        val file = File(context.filesDir, "copy.txt")
        "copied".byteInputStream().toFile(file.path)
        assertEquals("copied", file.readText())
        assertEquals(Color.BLACK, context.color(android.R.color.black))
    }
}
