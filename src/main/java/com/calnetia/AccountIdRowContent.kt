/*
 * Renders one settings row: a caption over a value read from the view model's connectStatus,
 * padded 30dp sideways and 10dp vertically. The view model is read on each composition and nothing
 * is written back to it.
 */
package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp

/**
 * Settings list item showing the "Account ID" caption and, below it,
 * the value read from [viewModel].
 */
class AccountIdRowContent(
    private val viewModel: GlobalStateViewModel,
) {

    /**
     * Called from inside a lazy list item, it stacks the caption above the value in a column at
     * the row's start.
     */
    @Composable
    @UiComposable
    fun renderAccountIdRow(
        item: LazyItemScope,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
        ) {
            Column {
                TrText(
                    "Account ID",
                    fontSize = SUBTITLE,
                )
                // The text shown is connectStatus itself, so whatever that property holds appears
                // here as the account ID.
                val accountIdValue = viewModel.connectStatus
                val accountIdSize = VALUE
                Text(
                    text = accountIdValue,
                    color = AppColors.palette10,
                    fontSize = accountIdSize,
                )
            }
        }
    }
}
