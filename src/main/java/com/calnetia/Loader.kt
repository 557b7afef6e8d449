/*
 * Draws a full-screen loading view over the main background gradient. A single column holds a logo
 * image above a progress indicator.
 */
package com.calnetia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.calnetia.AppColors.mainScreenBackgroundGradientBrush
import com.calnetia.AppColors.palette10

@Composable
fun Loader() {
    // The centered arrangement and alignment place the two children as a group in the middle of
    // the screen, both vertically and horizontally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush=mainScreenBackgroundGradientBrush),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription lets accessibility services treat the logo as decorative and
        // skip it.
        Image(
            painter = painterResource(id = R.drawable.logotext),
            contentDescription = null,
            modifier=Modifier.size(256.dp)
        )
        // No progress value is passed, so the indicator runs in its indeterminate, continuously
        // spinning mode.
        CircularProgressIndicator(
            modifier = Modifier.width(64.dp),
            color = palette10
        )
    }
}
