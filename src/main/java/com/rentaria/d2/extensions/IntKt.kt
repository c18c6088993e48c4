/*
 * Renders a color int as JSON red, green, blue or hex text.
 */
package com.rentaria.d2.extensions

import android.graphics.Color
import org.json.JSONObject

fun Int.toJsonString(): String {
  val json = JSONObject()
  json.put("red", Color.red(this))
  json.put("green", Color.green(this))
  json.put("blue", Color.blue(this))
  return json.toString()
}

fun Int.toHexString(): String {
  // Masking drops alpha, so 0xFF336699 gives #336699.
  return String.format("#%06X", 0xFFFFFF and this)
}
