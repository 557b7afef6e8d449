/*
 * Shows the server picker: a header with the protection status, then server rows from the shared
 * view model, with a check mark on the row whose id matches serverId. When no email is set,
 * availableServers are listed first with an unlock prompt. The lazy list below then holds every
 * recent server, but tapping one only sets statusMessage and firstRun instead of selecting it.
 * With an email, the lazy list keeps only servers enabled for the current protocol. A tap there
 * selects the server only while disconnected and otherwise opens a dialog. ServerRow draws every
 * row and hands the tapped ServerInfo to the caller's handler.
 */
package com.calnetia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun ServerListScreen() {
    val vm = viewModel<GlobalStateViewModel>()
    // Read once, so every row in this composition compares against the same id.
    val srvId = vm.serverId
    // Both variables are assigned in each branch of the if below before they are read.
    var status_text: String
    var status_color: Color
    // Only Connected counts as protected. Every other state shows the not-protected text.
    if (vm.connectionState == ConnectionState.Connected) {
        status_color = AppColors.palette3
        status_text = "homeScreen.isProtected"
    } else {
        status_color = AppColors.palette1
        status_text = "homeScreen.isNotProtected"
    }
    Column(modifier = Modifier.fillMaxSize().padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        TrText("homeScreen.yourConnection", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // status_text holds a translation key for TrText, not display text.
        TrText(status_text, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = status_color)
        Spacer(modifier = Modifier.height(10.dp))
        // An empty email marks the signed-out case. It gates both this block and the tap handling
        // in buildServerList.
        if (vm.email == "") {
            val recent = vm.availableServers
            for (i in recent) {
                // These rows select the server directly, without the connection-state check used
                // in the list below.
                ServerRow(server = i, currentServerId = srvId, onClick = {
                    selectServer(vm, it)
                })
            }
            Spacer(modifier = Modifier.height(10.dp))
            // This prompt appears only in the signed-out case, between the available servers and
            // the divider.
            TrText(
                "payments.unlockAtLowestPrice",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(10.dp))
        }
        Divider(color = AppColors.palette10, thickness = 3.dp)
        Spacer(modifier = Modifier.height(10.dp))
        // Only this part is lazy. The rows above are composed in full inside the Column.
        LazyColumn {
            buildServerList(vm, srvId, this)
        }
    }
}
/**
 * Forwards to the view model with no connection-state check.
 */
private fun selectServer(vm: GlobalStateViewModel, info: ServerInfo) {
    vm.selectServer(info)
}
/**
 * Adds one lazy item per server. activeId is the id captured in ServerListScreen, so these check
 * marks match the rows above.
 */
private fun buildServerList(vm: GlobalStateViewModel, activeId: String, list: LazyListScope) {
    // With an empty email every recent server is listed. Otherwise only servers that support the
    // current protocol are shown.
    var items = if (vm.email=="") vm.recentServers else vm.recentServers.filter { x ->
        x.isProtocolEnabled(vm.protocol)
    }.toTypedArray()
    // Both branches yield an array, since the filtered List is turned back into one with
    // toTypedArray, so the same items overload serves both cases.
    list.items(items) { info ->
        ServerRow(server = info, currentServerId = activeId, onClick = {
            if (vm.email == "") {
                // In the signed-out case a tap stores the server's title in statusMessage and sets
                // firstRun, but selects nothing.
                vm.statusMessage = it.serverTitle
                vm.firstRun = true
            } else if (vm.connectionState == ConnectionState.Disconnected) {
                vm.selectServer(it)
            } else {
                vm.dialog = DialogInfo("Please disconnect the VPN connection in order to select a new server")
            }
        })
    }
}
@Composable
fun ServerRow(server: ServerInfo, currentServerId: String, onClick: (ServerInfo) -> Unit) {
    val `obj` = remember { MutableInteractionSource() }
    // flagOf can give null for a country, and then the row shows no flag but still keeps the 10dp
    // spacer.
    val flag = flagOf(server.country)
    // A null indication means no ripple on tap. The interaction source is remembered so it
    // survives recomposition.
    Row(modifier = Modifier.fillMaxWidth().height(40.dp).clickable(`obj`, null) {
        onClick(server)
    }, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (flag != null) Image(painter = painterResource(flag.dId), contentDescription = null, modifier = Modifier.height(20.dp))
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = server.serverTitle, fontSize = 20.sp, color = AppColors.palette10)
        }
        // Every row whose id equals the current id gets the check mark, in either list.
        if (server.id == currentServerId) {
            Icon(
                imageVector = Icons.Default.Check, contentDescription = null, tint = AppColors.palette10, modifier = Modifier.background(AppColors.palette8)
            )
        } else {
            // Fills the trailing slot so each row has two children whether or not it is checked.
            Spacer(modifier = Modifier.width(1.dp))
        }
    }
}
