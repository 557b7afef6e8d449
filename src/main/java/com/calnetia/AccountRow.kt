/*
 * Renders the account row of a lazy list. The row shows "Free account" for an empty email and
 * "Google Play account" for an anonymous store ID. Any other email is shown as text next to a
 * tappable icon that logs out. The class holds the view model, which is read on each composition,
 * and an interaction source shared with the icon's clickable. invoke forwards to
 * composeAccountRow, so an instance can be called like a composable function.
 */
package com.calnetia

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Logout is only offered when the row shows a real e-mail, because the icon is built only in that
 * branch.
 */
internal class AccountRow(
    private val viewModel: GlobalStateViewModel,
    private val interactionSource: MutableInteractionSource,
) {
    /**
     * Takes the view model as a parameter, so the call acts on the instance captured by the
     * remembered lambda rather than reading the field again.
     */
    private fun onIconClick(viewModel: GlobalStateViewModel) {
        viewModel.vpnController.logOut()
    }

    @Composable
    fun composeAccountRow(
        itemScope: LazyItemScope,
    ) {
        val baseModifier = Modifier
        val itemModifier =
            baseModifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp)
        val arrangement = Arrangement.SpaceBetween
        val centerVertically = Alignment.CenterVertically
        val interactionSource = interactionSource
        Row(itemModifier, horizontalArrangement = arrangement, verticalAlignment = centerVertically) {
            // An empty email is checked first and yields a plain label with no icon, so an account
            // without an address cannot log out from here.
            if ("" == viewModel.email) {
                Text(
                    "Free account",
                    color = AppColors.palette10,
                    fontSize = SUBTITLE,
                )
            } else {
                // Anonymous store purchasers carry an ID with this prefix instead of an e-mail.
                if (viewModel.email.startsWith("\$RCAnonymousID:")) {
                    Text(
                        "Google Play account",
                        color = AppColors.palette10,
                        fontSize = SUBTITLE,
                    )
                } else {
                    val email = viewModel.email
                    Text(
                        email,
                        color = AppColors.palette10,
                        fontSize = SUBTITLE,
                    )
                    // The icon is built only in this branch, so a free or anonymous store account
                    // never gets a logout control.
                    val icon = painterResource(R.drawable.dungeon)
                    val viewModel = viewModel
                    // The handler is rebuilt only when viewModel changes. Otherwise the stored lambda
                    // is reused.
                    val onClick = remember(viewModel) {
                        // A tap ends in vpnController.logOut() on the captured viewModel.
                        val clickHandler: () -> Unit = { onIconClick(viewModel) }
                        clickHandler
                    }
                    // contentDescription is null, so accessibility services get no label for the
                    // icon. indication = null suppresses the press ripple, while the shared
                    // interactionSource still records presses.
                    Image(
                        icon,
                        null,
                        baseModifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Lets a caller write accountRow(this) inside a lazy item block. It only forwards to
     * composeAccountRow.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        composeAccountRow(itemScope)
    }
}
