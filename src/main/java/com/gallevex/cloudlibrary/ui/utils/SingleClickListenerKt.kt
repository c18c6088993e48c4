@file:JvmName("SingleClickListenerKt")

package com.gallevex.cloudlibrary.ui.utils

import android.view.View

/*
 * SingleClick utility to prevent onClick listeners firing too often.
 * Usage:
 * button.singleClick{...}
 */
fun View.singleClick(l: (View) -> Unit) {
    // Replaces any click listener already on the view; each call starts its own fresh throttle
    // window.
    setOnClickListener(SingleClickListener(l))
}
