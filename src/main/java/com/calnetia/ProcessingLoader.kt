/*
 * Draws a full-screen dimmed overlay with a centered spinner that blocks taps on whatever lies
 * beneath it while it is shown.
 */
package com.calnetia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun ProcessingLoader()
{
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0, 0, 0, 207))
            .pointerInput(Unit, NoOpPointerHandler)
        ,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            color = AppColors.palette10,
            modifier = Modifier.width(64.dp)
        )
    }
}
