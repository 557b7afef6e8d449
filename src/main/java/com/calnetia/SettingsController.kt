/*
 * Builds a settings screen in Compose: a scrolling list of rows, plus an overlay picker shown when
 * a dialog is selected. SettingsController holds `diag`, a nullable SettingsDialog state. It
 * passes `diag` to the language and protocol rows and to LazyPicker, so any of them can open or
 * close the overlay by writing to it. Whenever `diag` changes, the screen recomposes. A non-null
 * value draws the overlay's header and picker, and null removes them.
 */
package com.calnetia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * Shared font sizes; SUBTITLE sizes the Profile heading in the settings list.
 */
val TITLE = 25.sp
val SUBTITLE = 20.sp
val VALUE = 14.sp

@Composable
fun SettingsController() {
    // --- Initialization ---
    val viewModel = viewModel<GlobalStateViewModel>()
    // One interaction source is shared by the rows that take it and by the close icon below.
    val interactionSource = remember { MutableInteractionSource() }
    // Null means no overlay is shown; rows given this state can set a SettingsDialog value to open
    // its picker.
    val diag = remember { mutableStateOf<SettingsDialog?>(null) }
    // Used by the close icon to clear `diag`, and also handed to the language and protocol rows.
    val scope = rememberCoroutineScope()

    // --- Settings UI ---
    Box(contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 30.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyColumn {
                item(content = ComposableSingletonsSettingsControllerKt.`lambda-1`)
                item { AccountRow(viewModel, interactionSource)(this) }
                item { LanguageRowContent(interactionSource, scope, diag, viewModel).renderLanguageRow(this) }
                // The account, account-id, Profile and protocol rows are added only when
                // viewModel.email is not an empty string.
                if (viewModel.email != "") {
                    item(content = ComposableSingletonsSettingsControllerKt.`lambda-2`)
                    item { AccountItemContent(viewModel).drawAccountItem(this) }
                    item { AccountIdRowContent(viewModel).renderAccountIdRow(this) }
                    item { TrText("Profile", fontWeight = FontWeight.Bold, fontSize = SUBTITLE, modifier = Modifier.padding(top = 15.dp, bottom = 5.dp)) }
                    item { ProtocolItemContent(interactionSource, scope, viewModel, diag).drawProtocolItem(this) }
                    item { with(AlwaysKeepItem(viewModel)) { drawAlwaysKeepItem() } }
                }
            }
        }
        // Declared after the list Column inside the same Box, so the overlay is drawn on top of
        // the settings list.
        if (diag.value != null) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This transparent spacer takes a quarter of the height, so the header starts 25%
                // down and the list stays visible above it.
                Spacer(Modifier.fillMaxHeight(0.25f).fillMaxWidth())
                Row(
                    Modifier
                        .background(AppTheme.background)
                        .fillMaxWidth()
                        .padding(horizontal = 30.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The `!!` cannot fail here because this block runs only while diag.value is
                    // non-null.
                    TrText(diag.value!!.header, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    Icon(
                        Icons.Outlined.Close,
                        null,
                        modifier = Modifier
                            .background(AppTheme.background)
                            .clickable(interactionSource = interactionSource, indication = null) {
                                // Setting `diag` to null makes the check above false on the next
                                // recomposition, which removes the whole overlay.
                                scope.launch { diag.value = null }
                            },
                        tint = AppTheme.text
                    )
                }
                // Only Language and Protocol get a picker list; any other value shows just the
                // header row.
                when (diag.value) {
                    SettingsDialog.Language -> LazyPicker(SettingsDialog.Language, diag)
                    SettingsDialog.Protocol -> LazyPicker(SettingsDialog.Protocol, diag)
                    else -> {}
                }
            }
        }
    }
}
/**
 * Fills the rest of the overlay with one ServerItemRow per entry in dialog.values, on the theme
 * background.
 */
@Composable
fun LazyPicker(dialog: SettingsDialog, diag: MutableState<SettingsDialog?>) {
    val viewModel = viewModel<GlobalStateViewModel>()
    val interactionSource = remember { MutableInteractionSource() }
    LazyColumn(Modifier.background(AppTheme.background).fillMaxSize()) {
        // `it` is the row index from 0 to size minus 1; each row also receives `diag` so a
        // selection can close the picker.
        items(dialog.values.size) { ServerItemRow(dialog.values, interactionSource, dialog, viewModel, diag)(this, it) }
    }
}
