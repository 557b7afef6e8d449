/*
 * Draws a full-width menu button with a tinted icon and a title, and changes the app's current
 * screen when pressed. Its background uses one palette color when its screen equals the shared
 * view model's screen and another otherwise, so the selected entry stands out. A press goes
 * through handleMenuClick.
 */
package com.calnetia

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun MenuButton(
    iconRes: Int,
    title: String,
    screen: Screen? = null,
    onClick: (() -> Unit)? = null
) {
    // viewModel returns the instance held by the nearest ViewModelStoreOwner, so every MenuButton
    // under that owner reads and writes one shared screen value.
    val globalStateViewModel = viewModel<GlobalStateViewModel>()
    // Highlighting is plain equality, so a button given no screen matches only when the view
    // model's screen is itself null.
    val buttonColor = if (screen == globalStateViewModel.screen) AppColors.palette8 else AppColors.palette4
    val shape = RoundedCornerShape(10.dp)
    Button(
        onClick = {
            handleMenuClick(screen, globalStateViewModel, onClick)
        },
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        elevation = null,
        shape = shape,
        colors = ButtonDefaults.buttonColors(backgroundColor = buttonColor)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = title,
                modifier = Modifier.size(25.dp),
                colorFilter = ColorFilter.tint(AppColors.palette10)
            )
            Spacer(modifier = Modifier.width(20.dp))
            TrText(title)
        }
    }
}

/**
 * The screen is set before onClick runs, so the action already sees the new screen; with a null
 * screen the current one is kept and only onClick runs.
 */
fun handleMenuClick(screen: Screen?, globalStateViewModel: GlobalStateViewModel, onClick: (() -> Unit)?) {
    screen?.let {
        globalStateViewModel.screen = it
    }
    onClick?.invoke()
}
