/*
 * Renders one settings row for the always-keep option: a translated title sits above a translated
 * description, with a switch beside the description. The switch reads killSwitchEnabled from the
 * shared view model and sends every change through onAlwaysKeepChanged. That method toggles the
 * stored value, so the view model owns the state and recomposition redraws the switch.
 */
package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Holds the view model so that the drawing extension can both read and toggle the same state.
 */
class AlwaysKeepItem(private val viewModel: GlobalStateViewModel) {

    /**
     * Ignores checked and flips the stored kill-switch value, so the switch stays correct only
     * while its shown state matches killSwitchEnabled.
     */
    private fun onAlwaysKeepChanged(viewModel: GlobalStateViewModel, checked: Boolean) {
        viewModel.toggleKillSwitch()
    }

    /**
     * Declared as a LazyItemScope extension, so it can only be called inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.drawAlwaysKeepItem() {
        Column(modifier = Modifier.fillMaxWidth().padding(start = 30.dp, end = 30.dp, top = 10.dp, bottom = 10.dp)) {
            TrText("account.alwaysKeep", color = AppTheme.text)
            // Description on the left, switch on the right
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fillMaxWidth(0.9f) gives the text 90% of the row and leaves the rest for the
                // switch; in a 300dp row the text gets 270dp.
                TrText("account.alwaysKeepDesc", modifier = Modifier.fillMaxWidth(0.9f), color = AppTheme.halo)
                Switch(checked = viewModel.killSwitchEnabled, onCheckedChange = { onAlwaysKeepChanged(viewModel, it) })
            }
        }
    }
}
