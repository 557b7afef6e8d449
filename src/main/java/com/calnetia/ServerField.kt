/*
 * Shows the current server as a clickable row of flag, title and dropdown arrow, or "Not found"
 * when the view model has no current server. Tapping the row sets loggedIn to true and asks the
 * VPN controller to disconnect. Only inside that disconnect callback is the controller reset,
 * loggedIn cleared and the screen switched to Screen.Server.
 */
package com.calnetia

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun ServerField() {
    val globalViewModel = viewModel<GlobalStateViewModel>()
    // Runs in the composable body, so it logs the selected server id under the VPN99 tag on every
    // recomposition.
    Log.d("VPN99", globalViewModel.serverId)
    val server = globalViewModel.currentServer
    // The remembered source keeps one instance across recompositions, and pairing it with a null
    // indication gives taps no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    if (server == null) {
        Text(text = "Not found")
    } else {
        Row(
            modifier = Modifier
                .clickable(interactionSource = interactionSource, indication = null) {
                    beginConnect(globalViewModel)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val img = flagOf(server.country)
            // When flagOf returns null, no image is drawn and the row starts with the spacer.
            if (img != null) Image(
                painter = painterResource(id = img.dId),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = server.serverTitle, color = AppColors.palette10)
            Spacer(modifier = Modifier.width(10.dp))
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.background(AppColors.palette8),
                tint = AppColors.palette10
            )
        }
    }
}

private fun beginConnect(globalViewModel: GlobalStateViewModel) {
    // loggedIn stays true while the disconnect is pending, and endConnect clears it once the
    // callback runs.
    globalViewModel.loggedIn = true
    globalViewModel.vpnController
        .disconnect { endConnect(globalViewModel) }
}

private fun endConnect(globalViewModel: GlobalStateViewModel) {
    globalViewModel.vpnController.reset()
    globalViewModel.loggedIn = false
    globalViewModel.screen = Screen.Server
}
