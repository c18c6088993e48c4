/*
 * Adds highlight conversion, id hashing and color getters to Locator, delegating the first three
 * to D2CFIParser. A color is '#' hex text or JSON text with red, green and blue, and both color
 * getters read the JSON form through getJsonRgbColor.
 */
package com.rentaria.d2.extensions

import android.graphics.Color
import org.json.JSONException
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

fun Locator.convertHighlight(publication: Publication): Locator {
  val selectionLocator = D2CFIParser.convertLocator(this, publication)
  // Only the first locator of the converted pair is kept.
  return selectionLocator.first
}

fun Locator.generateId(): String = D2CFIParser.locationsToSha256(this)

fun Locator.highlightFrameId(): String? = D2CFIParser.highlightRangeToSha256(this)

@Throws(JSONException::class)
fun Locator.getHexColor(): String? {
  return when {
    color == null -> {
      null
    }
    // Hex text is returned as given, including any alpha digits.
    color!!.startsWith("#") -> {
      color!!
    }
    getJsonRgbColor() != null -> {
      // Parses the color text once per channel; JSON red 255, green 0, blue 0 gives #FF0000.
      String.format("#%06X", 0xFFFFFF and Color.rgb(
          getJsonRgbColor()!!.getInt("red"),
          getJsonRgbColor()!!.getInt("green"),
          getJsonRgbColor()!!.getInt("blue")))
    }
    else -> {
      null
    }
  }
}

fun Locator.getRgbColor(): Int? {
  return when {
    color == null -> {
      null
    }
    color!!.startsWith("#") -> {
      Color.parseColor(color!!)
    }
    getJsonRgbColor() != null -> {
      Color.rgb(
          getJsonRgbColor()!!.getInt("red"),
          getJsonRgbColor()!!.getInt("green"),
          getJsonRgbColor()!!.getInt("blue"))
    }
    else -> {
      null
    }
  }
}

fun Locator.getJsonRgbColor(): JSONObject? {
  return when {
    color == null -> {
      null
    }
    color!!.startsWith("#") -> {
      JSONObject(Color.parseColor(color!!).toJsonString())
    }
    else -> {
      // Non-hex text must be a JSON object, or JSONException is thrown.
      JSONObject(color!!)
    }
  }
}
