/*
 * Resolves a color resource id to a color int through ContextCompat.
 */
package com.rentaria.d2.extensions

import android.content.Context
import androidx.core.content.ContextCompat

fun Context.color(id: Int): Int =
    ContextCompat.getColor(this, id)
