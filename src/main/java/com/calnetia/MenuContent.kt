/*
 * Draws a side menu as a Compose column: a fixed header row with the prefix text and a logo, then
 * a full-height column that keeps a group of menu entries at the top and one account entry at the
 * bottom. Every entry is built with MenuButton, and each one gets the caller's onClick callback,
 * either passed directly or called from its own handler. The shared GlobalStateViewModel supplies
 * the email that picks the account entry and the vpnController used to log out.
 */
package com.calnetia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renlalin.vpnsdk.VPNSDK

@Composable
fun MenuContent(onClick: () -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so this menu
    // reads the same email state as other composables in that scope.
    val viewModel: GlobalStateViewModel = viewModel()
    val uriHandler = LocalUriHandler.current

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            modifier =
                Modifier
                    .background(AppColors.palette8)
                    .fillMaxWidth()
                    .height(80.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header row is fixed at 80dp high and its content is start-aligned, so the text
            // and the 48dp square logo sit at its left edge.
            Text(text = AppConf.prefix, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Image(painter = painterResource(id = R.drawable.ic_sup), "logo", modifier = Modifier.width(48.dp).height(48.dp))
        }
        // Menu entries at the top, account entry at the bottom
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                MenuButton(R.drawable.house, "landingText3", Screen.Home, onClick)
                MenuButton(R.drawable.slider2_vertical, "settings", Screen.Settings, onClick)
                MenuButton(R.drawable.box_arrow_in_down, "speedtest.title", Screen.Speedtest, onClick)
                // This entry passes no Screen. Its handler opens the encoded address through
                // LocalUriHandler and then calls onClick, so the caller's click handling still
                // runs as it does for the other entries.
                MenuButton(R.drawable.headset, "support") {
                    // The {cdomain} placeholder is passed to VPNSDK.encodeParam rather than opened as
                    // written.
                    val url = VPNSDK.encodeParam("https://{cdomain}/urls/?action=support")
                    uriHandler.openUri(url)
                    onClick()
                }
                MenuButton(R.drawable.information, "reference", Screen.Reference, onClick)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The email picks one of three cases. An empty string shows a login entry. An
                // email containing the literal "$RCAnonymousID:" shows only a 10dp spacer and no
                // account entry. Any other value shows a logout entry.
                if (viewModel.email == "") {
                    MenuButton(R.drawable.person, "loginScreen.logIn", Screen.Login, onClick)
                } else if (viewModel.email.contains("\$RCAnonymousID:")) {
                    Spacer(modifier = Modifier.height(10.dp))
                } else {
                    // onClick runs before logOut, so the caller's handling happens before the
                    // controller's logout call starts.
                    MenuButton(R.drawable.dungeon, "logOut", Screen.Login, {
                        onClick()
                        viewModel.vpnController.logOut()
                    })
                }
            }
        }
    }
}
