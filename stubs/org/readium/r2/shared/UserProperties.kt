/*
 * Stand-in for the Readium Kotlin toolkit fork's user properties (org.readium.r2.shared), which no
 * registry serves: only the members that the project calls.
 */
package org.readium.r2.shared

import org.json.JSONObject

/**
 * A reading setting: ref is its key in the preferences, name the CSS property that carries its
 * value (toString) into a page.
 */
sealed class UserProperty(val ref: String, val name: String) {
    fun getJson(): JSONObject = JSONObject().put("name", name).put("value", toString())
}

/**
 * A choice among values, the one at index being in force.
 */
class Enumerable(var index: Int, val values: List<String>, ref: String, name: String) : UserProperty(ref, name) {
    override fun toString(): String = values[index]
}

/**
 * An on/off setting with the CSS value of each state.
 */
class Switchable(val onValue: String, val offValue: String, var on: Boolean, ref: String, name: String) : UserProperty(ref, name) {
    override fun toString(): String = if (on) onValue else offValue
}
