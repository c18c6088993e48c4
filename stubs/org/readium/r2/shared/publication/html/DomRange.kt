/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.html.DomRange,
 * which no registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.publication.html

import java.io.Serializable
import org.json.JSONObject

/**
 * A range of a page's DOM, from start to end.
 */
data class DomRange(val start: Point, val end: Point? = null) : Serializable {

    data class Point(val cssSelector: String, val textNodeIndex: Int, val charOffset: Int? = null) : Serializable {
        fun toJSON(): JSONObject = JSONObject()
            .put("cssSelector", cssSelector)
            .put("textNodeIndex", textNodeIndex)
            .putOpt("charOffset", charOffset)

        companion object {
            fun fromJSON(json: JSONObject): Point = Point(
                json.getString("cssSelector"),
                json.getInt("textNodeIndex"),
                if (json.has("charOffset")) json.getInt("charOffset") else null
            )
        }
    }

    fun toJSON(): JSONObject = JSONObject().put("start", start.toJSON()).putOpt("end", end?.toJSON())

    companion object {
        fun fromJSON(json: JSONObject): DomRange = DomRange(
            Point.fromJSON(json.getJSONObject("start")),
            json.optJSONObject("end")?.let { Point.fromJSON(it) }
        )
    }
}
