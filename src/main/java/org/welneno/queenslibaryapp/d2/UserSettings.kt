package org.welneno.queenslibaryapp.d2

import android.content.SharedPreferences
import android.webkit.ValueCallback
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.Enumerable
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.Switchable
import org.readium.r2.shared.UserProperty
import org.readium.r2.shared.publication.epub.EpubLayout

/**
 * The reader's settings: kept in preferences, written to the UserProperties.json that the server
 * applies to the pages it serves, and applied to the shown page.
 */
class UserSettings(val preferences: SharedPreferences, val activity: EpubActivity, fonts: List<String>) {

    val fontFamily = Enumerable(preferences.getInt(FONT_FAMILY_REF, 0), fonts, FONT_FAMILY_REF, "--USER__fontFamily")
    val fontOverride = Switchable("readium-font-on", "readium-font-off", preferences.getBoolean(FONT_OVERRIDE_REF, false), FONT_OVERRIDE_REF, "--USER__fontOverride")
    val textAlignment = Enumerable(preferences.getInt(TEXT_ALIGNMENT_REF, 0), listOf("justify", "start"), TEXT_ALIGNMENT_REF, "--USER__textAlign")
    val publisherDefault = Switchable("readium-advanced-off", "readium-advanced-on", preferences.getBoolean(PUBLISHER_DEFAULT_REF, true), PUBLISHER_DEFAULT_REF, "--USER__advancedSettings")

    private val userPropertiesFile = File(activity.filesDir, Injectable.Style.rawValue + "/UserProperties.json")

    fun updateSwitchable(switchable: Switchable) {
        preferences.edit().putBoolean(switchable.ref, switchable.on).apply()
        saveUserProperties()
    }

    fun updateEnumerable(enumerable: Enumerable) {
        preferences.edit().putInt(enumerable.ref, enumerable.index).apply()
        saveUserProperties()
    }

    private fun saveUserProperties() {
        userPropertiesFile.parentFile!!.mkdirs()
        val properties = listOf(fontFamily, fontOverride, textAlignment, publisherDefault)
        userPropertiesFile.writeText(JSONArray(properties.map { it.getJson() }).toString())
    }

    /**
     * Sets the property on the shown page, then shows the current location again once the page
     * has reflowed.
     */
    fun updateViewCSS(property: UserProperty) {
        val script = "document.documentElement.style.setProperty(${JSONObject.quote(property.name)}, ${JSONObject.quote(property.toString())})"
        activity.webView.evaluateJavascript(script, ValueCallback(ReloadLocationCallback(activity, RELOAD_WAIT)))
    }

    companion object {
        const val FONT_FAMILY_REF = "fontFamily"
        const val FONT_OVERRIDE_REF = "fontOverride"
        const val TEXT_ALIGNMENT_REF = "textAlign"
        const val PUBLISHER_DEFAULT_REF = "advancedSettings"
        const val RELOAD_WAIT = 300L

        /**
         * The checked radio's position in list becomes the enumerable's index, which is stored,
         * applied and handed to function; switchView stays usable only for a reflowable layout.
         */
        fun onRadioCheckedChanged(list: List<*>, enumerable: Enumerable, switchView: Switch, settings: UserSettings, function: (Any?) -> Unit, layout: EpubLayout, group: RadioGroup, checkedId: Int) {
            enumerable.index = list.indexOf(group.findViewById<RadioButton>(checkedId))
            settings.updateEnumerable(enumerable)
            settings.updateViewCSS(enumerable)
            function(enumerable.toString())
            switchView.isEnabled = layout == EpubLayout.REFLOWABLE
        }
    }
}
