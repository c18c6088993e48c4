/*
 * Runs the wrapped click callback only when more than 2500 ms have passed since the last accepted
 * click.
 */
package com.gallevex.cloudlibrary.ui.utils

import android.view.View

class SingleClickListener(private val click: (View) -> Unit) : View.OnClickListener {
    private var lastClick: Long = 0

    override fun onClick(v: View) {
        // lastClick starts at 0, so the first click always passes; ignored clicks do not restart
        // the waiting period.
        if (lastClickTimeout > DOUBLE_CLICK_TIMEOUT) {
            lastClick = System.currentTimeMillis()
            click.invoke(v)
        }
    }

    private val lastClickTimeout: Long
        get() = System.currentTimeMillis() - lastClick

    companion object {
        private const val DOUBLE_CLICK_TIMEOUT = 2500
    }
}
