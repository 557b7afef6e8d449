/*
 * Builds one lazy-list item: a centred row of two bold, translated links. One restores purchases
 * through the view model's vpnController. The other moves the shared GlobalStateViewModel to the
 * login screen.
 */
package com.calnetia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row with the restore-purchases and log-in links.
class RestoreLoginItem(
    private val interactionSource: MutableInteractionSource,
    private val viewModel: GlobalStateViewModel
) {
    /**
     * Delegates entirely to vpnController.restorePurchases(), and no view-model field is changed
     * here.
     */
    private fun onRestoreClick(viewModel: GlobalStateViewModel) {
        val vpnController = viewModel.vpnController
        vpnController.restorePurchases()
    }

    private fun onLoginClick(viewModel: GlobalStateViewModel) {
        // Navigate to the login screen and clear the first-run flag
        viewModel.screen = Screen.Login
        viewModel.firstRun = false
    }

    @Composable
    fun LazyItemScope.content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The clickable is applied through TrText's modifier, so the tap area is the text's
            // own bounds. The 30 dp spacer between the links does not respond to taps.
            TrText(
                key = "payments.restore",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { onRestoreClick(viewModel) }
            )
            // Fixed gap between the two links
            Spacer(modifier = Modifier.width(30.dp))
            // Both links share the interactionSource passed to the constructor, so press events
            // from either one are emitted on that single source. With indication set to null,
            // neither shows a ripple.
            TrText(
                key = "loginScreen.logIn",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null
                ) { onLoginClick(viewModel) }
            )
        }
    }
}
