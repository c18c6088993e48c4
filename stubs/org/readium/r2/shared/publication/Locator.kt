/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.Locator, which
 * no registry serves: only the members that the project calls. As in the fork it is mutable, and
 * it is Serializable so that intents carry it.
 */
package org.readium.r2.shared.publication

import java.io.Serializable
import org.json.JSONObject
import org.readium.r2.shared.publication.html.DomRange

/**
 * A place in a publication: a resource (href, type) and where in it (locations), with the text
 * found there and, for a highlight, its color.
 */
class Locator(
    var href: String,
    val type: String,
    var title: String? = null,
    val locations: Locations = Locations(),
    var text: Text = Text(),
    var color: String? = null
) : Serializable {

    class Locations(
        var progression: Double? = null,
        val position: Int? = null,
        var cssSelector: String? = null,
        val partialCfi: String? = null,
        var domRange: DomRange? = null
    ) : Serializable {
        fun toJSON(): JSONObject = JSONObject()
            .putOpt("progression", progression)
            .putOpt("position", position)
            .putOpt("cssSelector", cssSelector)
            .putOpt("partialCfi", partialCfi)
            .putOpt("domRange", domRange?.toJSON())

        companion object {
            fun fromJSON(json: JSONObject?): Locations = Locations(
                json?.optDouble("progression")?.takeUnless { it.isNaN() },
                json?.takeIf { it.has("position") }?.getInt("position"),
                json?.optString("cssSelector", null),
                json?.optString("partialCfi", null),
                json?.optJSONObject("domRange")?.let { DomRange.fromJSON(it) }
            )
        }
    }

    /**
     * The highlighted text, with the name and context it was taken from.
     */
    class Text(
        val name: String? = null,
        val highlight: String? = null,
        val context: String? = null
    ) : Serializable {
        fun toJSON(): JSONObject = JSONObject()
            .putOpt("name", name)
            .putOpt("highlight", highlight)
            .putOpt("context", context)

        companion object {
            fun fromJSON(json: JSONObject?): Text = Text(
                json?.optString("name", null),
                json?.optString("highlight", null),
                json?.optString("context", null)
            )
        }
    }

    fun toJSON(): JSONObject = JSONObject()
        .put("href", href)
        .put("type", type)
        .putOpt("title", title)
        .putOpt("color", color)
        .put("locations", locations.toJSON())
        .put("text", text.toJSON())

    companion object {
        /**
         * Null when the JSON lacks the href or the type.
         */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optString("href", null) ?: return null
            val type = json.optString("type", null) ?: return null
            return Locator(
                href,
                type,
                json.optString("title", null),
                Locations.fromJSON(json.optJSONObject("locations")),
                Text.fromJSON(json.optJSONObject("text")),
                json.optString("color", null)
            )
        }
    }
}
