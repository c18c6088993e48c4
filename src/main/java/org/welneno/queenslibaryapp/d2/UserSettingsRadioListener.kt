/*
 * Forwards every radio-group change to UserSettings.onRadioCheckedChanged. It passes along the
 * buttons, the enumerable setting, the publisher switch, the settings, the callback and the layout
 * that were given at construction.
 */
package org.welneno.queenslibaryapp.d2

import android.widget.RadioGroup
import android.widget.Switch
import org.readium.r2.shared.Enumerable
import org.readium.r2.shared.publication.epub.EpubLayout

class UserSettingsRadioListener(val list: List<*>, val enumerable: Enumerable, val switchView: Switch, val settings: UserSettings, val function: (Any?) -> Unit, val layout: EpubLayout) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) = UserSettings.onRadioCheckedChanged(list, enumerable, switchView, settings, function, layout, group, checkedId)

}
