/*
 * Runs the reader screen. onCreate reads the publication, book id, file name and optional start
 * locator from the intent, and every page load goes through go, which records currentLocator. The
 * save button turns the WebView's selection and currentLocator into a Locator, shows it in the
 * annotation panel and stores it. The font, publisher-default and alignment controls start from a
 * UserSettings built over the shared preferences file and write changes back to it. onPause stores
 * currentLocator as progression, and ReloadLocationCallback uses uiScope to call go again later.
 */
package org.welneno.queenslibaryapp.d2

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import com.gallevex.cloudlibrary.ui.utils.singleClick
import com.rentaria.d2.r2ServerPort
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.json.JSONTokener
import org.readium.r2.shared.extensions.getPublication
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.welneno.queenslibaryapp.R

/**
 * Counts onCreate calls of every EpubActivity in the process; onDestroy does not decrement it.
 */
var activitiesLaunched: AtomicInteger = AtomicInteger(0)

/**
 * The block that ReloadLocationCallback launches: after wait ms, shows the current location again.
 */
fun reloadLocationLaunch(wait: Long, activity: EpubActivity): suspend CoroutineScope.() -> Unit = {
    delay(wait)
    activity.go(activity.currentLocator)
}

/**
 * The reader screen: shows a publication's chapters from the local server, with the annotation
 * and settings panels.
 */
class EpubActivity : Activity() {

    lateinit var publication: Publication
    /**
     * Stays -1 when the intent has no bookId extra, and that -1 then goes into saved annotations
     * and progression.
     */
    var bookId: Long = -1
    lateinit var publicationFileName: String
    lateinit var webView: WebView
    /**
     * Set by every go call and read by the save button, onPause and reloadLocationLaunch, so
     * onCreate must call go before any of them run.
     */
    lateinit var currentLocator: Locator
    lateinit var userSettings: UserSettings
    val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activitiesLaunched.incrementAndGet()
        setContentView(R.layout.activity_epub)
        // The !! makes onCreate throw when the publication extra is missing, and the same holds
        // for the file name below.
        publication = intent.getPublication()!!
        bookId = intent.getLongExtra("bookId", -1)
        publicationFileName = intent.getStringExtra("publicationFileName")!!
        webView = findViewById(R.id.webView)
        // Needed by the evaluateJavascript call that reads the selection.
        webView.settings.javaScriptEnabled = true
        // Uses the intent's locator if there is one, else the first reading-order link, with "" as
        // type when the link has none; first() throws on an empty reading order.
        go(intent.getSerializableExtra("locator") as? Locator
            ?: publication.readingOrder.first().let { Locator(it.href, it.type ?: "", it.title) })

        val annotationPanel = findViewById<View>(R.id.annotation_panel)
        val note = findViewById<EditText>(R.id.note)
        findViewById<View>(R.id.save_annotation).singleClick {
            webView.evaluateJavascript("window.getSelection().toString()") { selection ->
                val text = JSONTokener(selection).nextValue() as? String
                // The selection has no position of its own, so href, type and title come from the
                // current page, and the text becomes the highlight with no before text.
                val locator = Locator(currentLocator.href, currentLocator.type, currentLocator.title, text = Locator.Text(null, text))
                // Both callbacks receive the same locator: the panel shows the text first, then it
                // is saved with the note.
                AnnotationHighlightCallback(annotationPanel)(locator)
                AnnotationSaveCallback(this, note)(locator)
            }
        }

        val fonts = resources.getStringArray(R.array.font_list)
        // Uses the same preferences file that go reads the port from; the font names feed both the
        // settings and the spinner.
        userSettings = UserSettings(getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE), this, fonts.toList())
        findViewById<Spinner>(R.id.spinner_font).apply {
            adapter = FontSpinnerAdapter(fonts, userSettings.fontFamily, this@EpubActivity)
            // Restores the saved font index before the listener is attached; false turns off the
            // animation.
            setSelection(userSettings.fontFamily.index, false)
            onItemSelectedListener = FontItemSelectedListener(userSettings.fontFamily, userSettings.fontOverride, userSettings)
        }
        val publisherDefault = findViewById<Switch>(R.id.publisher_default)
        publisherDefault.isChecked = userSettings.publisherDefault.on
        publisherDefault.setOnCheckedChangeListener { _, on ->
            userSettings.publisherDefault.on = on
            userSettings.updateSwitchable(userSettings.publisherDefault)
            userSettings.updateViewCSS(userSettings.publisherDefault)
        }
        // The order must match textAlignment's index, with 0 as justify and 1 as start; any other
        // index throws at the next line.
        val alignments = listOf(findViewById<RadioButton>(R.id.alignment_justify), findViewById<RadioButton>(R.id.alignment_start))
        alignments[userSettings.textAlignment.index].isChecked = true
        // The lambda unchecks publisher_default when called, which fires the switch listener above
        // and stores the change.
        findViewById<RadioGroup>(R.id.text_alignment).setOnCheckedChangeListener(
            UserSettingsRadioListener(alignments, userSettings.textAlignment, publisherDefault, userSettings, { publisherDefault.isChecked = false }, publication.metadata.layout)
        )
    }

    /**
     * Shows the chapter of locator from the port that D2Module stored for this publication.
     */
    fun go(locator: Locator) {
        currentLocator = locator
        // Falls back to the title when there is no identifier, giving a key such as "Moby
        // Dick-publicationPort".
        val id = publication.metadata.identifier ?: publication.metadata.title
        // Uses r2ServerPort when no port was stored under that key.
        val port = getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE).getString("$id-publicationPort", r2ServerPort.toString())
        webView.loadUrl("http://127.0.0.1:$port/$publicationFileName${locator.href}")
    }

    /**
     * Stores the highlight and hands it, with its note, to JS.
     */
    fun addAnnotation(d2Locator: D2Locator, note: String) {
        // The Long type is narrowed to Int for storage, and each call creates a new D2Database.
        D2Database(this).locators.addLocator(d2Locator.book_id, d2Locator.type.toInt(), d2Locator.locator)
        eventDelegate?.dispatchJsEvent(JSONObject().put("note", note).put("locator", d2Locator.locator.toJSON()).toString())
    }

    override fun onPause() {
        super.onPause()
        // Saves the last page that go showed under bookId, which is -1 if the intent had none.
        D2Database(this).locators.saveProgression(bookId, currentLocator)
    }

    override fun onDestroy() {
        // Cancelled before super, so a pending reloadLocationLaunch cannot call go after the
        // activity is destroyed.
        uiScope.cancel()
        super.onDestroy()
    }
}
