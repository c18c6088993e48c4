package org.welneno.queenslibaryapp.d2

import kotlinx.coroutines.launch

// Relaunches the location reload on the activity's UI scope
class ReloadLocationCallback(val activity: EpubActivity, val wait: Long): (String) -> Unit {
    /**
     * The string argument is ignored; each call starts a fresh reload coroutine.
     */
    override fun invoke(it: String) {
        activity.uiScope.launch(block = reloadLocationLaunch(wait, activity))
    }
}
