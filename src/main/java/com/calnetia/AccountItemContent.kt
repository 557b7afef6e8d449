/*
 * Renders one account-status row inside a lazy list: a heading drawn by TrText from the key
 * "account.active", and beneath it a line that pairs the "account.payedUntil" label with the
 * expiry text read from the shared GlobalStateViewModel. The class holds only that view model.
 * drawAccountItem is composable and takes a LazyItemScope, so it has to be called from within a
 * lazy list item during composition.
 */
package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AccountItemContent(
    private val state: GlobalStateViewModel
) {
    /**
     * with(scope) makes LazyItemScope the receiver, though the body uses none of its members; the
     * only dynamic input is state.expiry, so the row follows that value only if it is backed by
     * observable Compose state.
     */
    @Composable
    fun drawAccountItem(scope: LazyItemScope) = with(scope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column (
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TrText(
                    "account.active",
                    fontSize = SUBTITLE
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TrText(
                        "account.payedUntil",
                        fontSize = VALUE
                    )
                    // A fixed 10 dp gap keeps the label and the expiry value apart on the same
                    // line.
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = state.expiry,
                        color = AppColors.palette10,
                        fontSize = VALUE
                    )
                }
            }
        }
    }
}
