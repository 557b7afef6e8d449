package com.calnetia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Settings list item showing the "change language" caption and the current
 * language. Clicking the item sets [languageState] to [SettingsDialog.Language].
 *
 * Captured state:
 *   - interactionSource : clickable's interaction source.
 *   - scope             : coroutine scope for the launch.
 *   - languageState     : state the picked dialog is written to.
 *   - viewModel         : source of the current language.
 */
class LanguageRowContent(
    private val interactionSource: MutableInteractionSource,
    private val scope: CoroutineScope,
    private val languageState: MutableState<SettingsDialog?>,
    private val viewModel: GlobalStateViewModel,
) {

    companion object {
        /**
         * Sets the state in a coroutine on the given scope so the click handler returns at once.
         * Each click starts its own coroutine. If the scope is already cancelled, the body never
         * runs and the state stays unchanged.
         */
        fun launchLanguageChange(
            scope: CoroutineScope,
            languageState: MutableState<SettingsDialog?>,
        ) {
            scope.launch {
                languageState.value = SettingsDialog.Language
            }
        }
    }

    @Composable
    @UiComposable
    fun renderLanguageRow(
        item: LazyItemScope,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
        ) {
            // The click handler is only recreated when the scope changes.
            val onClick = remember(scope) {
                { launchLanguageChange(scope, languageState) }
            }
            // The click target is the Column, not the Row, so the row's padding does not respond
            // to taps.
            Column(
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
            ) {
                TrText(
                    "account.changeLanguage",
                    fontSize = SUBTITLE,
                )
                // The language is read from the view model on every recomposition, so the shown
                // name follows it.
                val languageValue = SettingsDialog.Language.getValue(viewModel.language)
                val languageSize = VALUE
                Text(
                    text = languageValue,
                    color = AppColors.palette10,
                    fontSize = languageSize,
                )
            }
        }
    }
}
