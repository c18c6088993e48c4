/*
 * Robolectric tests that drive the Reader module through ReactHost and check the EpubActivity it
 * starts. Each open() calls read for book b1, which init placed beforehand, then builds the
 * activity from the intent the module started, so every open needs its own read. The tests check
 * several things: the WebView's last loaded URL, the book server's answer when that URL is
 * fetched, the settings stored in shared preferences and styles/UserProperties.json, and the
 * module's events.
 */
package org.welneno.queenslibaryapp.d2

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.shared.publication.Locator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welneno.queenslibaryapp.R
import org.welneno.queenslibaryapp.example.ReactHost
import org.welneno.queenslibaryapp.fetch
import org.welneno.queenslibaryapp.placeBook

@RunWith(RobolectricTestRunner::class)
class EpubActivityTest {

    /**
     * A plain activity stands as the React host's current activity; the module starts the reader
     * from it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<Pair<String, Any?>>()
    private val host = ReactHost(activity) { name, payload -> events.add(name to payload) }
    private val chapter2 = Locator("/OEBPS/text/chapter2.xhtml", "application/xhtml+xml")

    /**
     * Reads the book through the module and opens the screen it starts.
     */
    private fun open() = host.call { host.reader.read("file:///loan.acsm", "b1", "ann", "pw", it) }.let {
        // The callback's answer is not checked; nextStartedActivity takes the intent off the
        // shadow's list, and setup runs the activity up to resumed.
        Robolectric.buildActivity(EpubActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    init {
        activity.placeBook("b1")
    }

    /**
     * Robolectric's WebView loads nothing, so this is only the URL asked for; the tests fetch it
     * to see the server answer.
     */
    private val EpubActivity.shownUrl: String
        get() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    private fun settings() = activity.getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE)

    private fun userProperties() = File(activity.filesDir, "styles/UserProperties.json").readText()

    @Test
    fun opensOnTheSavedLocationAndSavesTheProgressionWhenLeft() {
        val screen = open()
        val reader = screen.get()
        // With no progression saved yet, the reader starts on chapter1.
        assertTrue(reader.shownUrl.endsWith("/b1/OEBPS/chapter1.xhtml"))
        assertEquals(200, fetch(reader.shownUrl).first)

        reader.go(chapter2)
        // Pausing saves the location, so the next read and open start on chapter2.
        screen.pause()
        val reopened = open().get()
        assertTrue(reopened.shownUrl.endsWith("/b1/OEBPS/text/chapter2.xhtml"))
        assertEquals(200, fetch(reopened.shownUrl).first)
    }

    @Test
    fun aFontChoiceIsStoredServedAndApplied() {
        val reader = open().get()
        val spinner = reader.findViewById<Spinner>(R.id.spinner_font)
        spinner.setSelection(2, false)
        // The spinner reports its selection through the main looper, which must run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        // Index 2 is stored as the font and also sets fontOverride; its value Sans-serif reaches
        // both the JSON file and the CSS of the served page.
        assertEquals(2, settings().getInt("fontFamily", 0))
        assertTrue(settings().getBoolean("fontOverride", false))
        assertTrue(userProperties().contains("""{"name":"--USER__fontFamily","value":"Sans-serif"}"""))
        assertTrue(fetch(reader.shownUrl).second.contains("--USER__fontFamily: Sans-serif;"))
        val row = spinner.adapter.getDropDownView(2, null, spinner).findViewById<TextView>(android.R.id.text1)
        assertEquals(Color.WHITE, row.currentTextColor)

        // The page answers the CSS script; the screen then shows the current location again.
        val webView = shadowOf(reader.findViewById<WebView>(R.id.webView))
        assertTrue(webView.lastEvaluatedJavascript.contains("\"--USER__fontFamily\", \"Sans-serif\""))
        // Setting the locator before the script's callback stands for the reader having moved.
        // After the callback and RELOAD_WAIT ms of looper time, the screen reloads that place,
        // chapter2.
        reader.currentLocator = chapter2
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(UserSettings.RELOAD_WAIT))
        assertTrue(reader.shownUrl.endsWith("/b1/OEBPS/text/chapter2.xhtml"))

        // A spinner not laid out yet reports its selection with no view and no rows.
        spinner.onItemSelectedListener!!.onItemSelected(Spinner(reader), null, 3, 3)
        assertEquals(3, settings().getInt("fontFamily", 0))
    }

    @Test
    fun aRadioChoiceIsStoredAndTurnsThePublisherDefaultsOff() {
        val reader = open().get()
        val publisherDefault = reader.findViewById<Switch>(R.id.publisher_default)
        assertTrue(publisherDefault.isChecked)

        // Checking the button fires its listener at once, so no looper idle is needed.
        reader.findViewById<RadioButton>(R.id.alignment_start).isChecked = true

        // The start alignment is stored as index 1 of textAlign, with start as its CSS value.
        assertEquals(1, settings().getInt("textAlign", 0))
        assertTrue(userProperties().contains("""{"name":"--USER__textAlign","value":"start"}"""))
        // An alignment choice turns the publisher defaults off, stored as advancedSettings false,
        // while the switch stays enabled.
        assertFalse(publisherDefault.isChecked)
        assertFalse(settings().getBoolean("advancedSettings", true))
        assertTrue(publisherDefault.isEnabled)
    }

    @Test
    fun theAnnotationPanelSavesAHighlightWithItsNoteAndTellsJs() {
        val reader = open().get()
        reader.findViewById<EditText>(R.id.note).setText("Worth a second look")
        reader.findViewById<android.view.View>(R.id.save_annotation).performClick()
        val webView = shadowOf(reader.findViewById<WebView>(R.id.webView))
        // Saving first asks the page for its selected text.
        assertEquals("window.getSelection().toString()", webView.lastEvaluatedJavascript)
        // The page answers with a JSON string, quotes included, and the screen shows it unquoted.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("\"first words\"")

        assertEquals("first words", reader.findViewById<TextView>(R.id.select_text).text.toString())
        // Exactly one highlight is stored for this book. It lies on chapter1, where the reader is,
        // and holds the selection as its text.
        val highlight = D2Database(reader).locators.highlightList(reader.bookId).single()
        assertEquals("/OEBPS/chapter1.xhtml", highlight.locator.href)
        assertEquals("first words", highlight.locator.text.highlight)
        val (name, payload) = events.single()
        assertEquals("ReaderEvent", name)
        // The payload is a JSON string carrying the note and the saved highlight's locator.
        val event = JSONObject(payload as String)
        assertEquals("Worth a second look", event.getString("note"))
        assertEquals(highlight.locator.toJSON().toString(), event.getJSONObject("locator").toString())
    }
}
