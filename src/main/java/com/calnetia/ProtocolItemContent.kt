/*
 * Renders a tappable list row that shows the current protocol and asks for the protocol picker
 * when tapped. For display, state.protocol is mapped through SettingsDialog.Protocol.getValue. A
 * click goes to launchProtocolChange, which launches a coroutine on the injected CoroutineScope
 * and then either sets kindState to SettingsDialog.Protocol or sets state.dialog to a message.
 * kindState is owned by the caller, and within this class writing it is the only way the row
 * signals that the picker should open.
 */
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProtocolItemContent(
    private val interactionSource: MutableInteractionSource,
    private val scope: CoroutineScope,
    private val state: GlobalStateViewModel,
    private val kindState: MutableState<SettingsDialog?>
) {
    @Composable
    fun drawProtocolItem(scope: LazyItemScope) = with(scope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column (
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        launchProtocolChange(this@ProtocolItemContent.scope, state, kindState)
                    }
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TrText(
                    "account.changeProtocol",
                    fontSize = SUBTITLE
                )
                Text(
                    text = SettingsDialog.Protocol.getValue(state.protocol),
                    color = AppColors.palette10,
                    fontSize = VALUE
                )
            }
        }
    }

    companion object {
        // The protocol can only be changed while the VPN is disconnected
        fun launchProtocolChange(
            scope: CoroutineScope,
            state: GlobalStateViewModel,
            kindState: MutableState<SettingsDialog?>
        ) = scope.launch {
            // The picker opens only for the exact Disconnected value; any other ConnectionState
            // value leads to the message instead.
            if (state.connectionState == ConnectionState.Disconnected) {
                kindState.value = SettingsDialog.Protocol
            } else {
                state.dialog =
                    DialogInfo(
                        messageText = "Please disconnect the VPN connection in order to select a new protocol"
                    )
            }
        }
    }
}
