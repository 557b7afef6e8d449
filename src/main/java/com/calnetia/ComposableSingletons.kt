/*
 * Holds two shared composable lambdas: a full-width header row showing the logo drawable, and
 * button content that passes the key "payments.tryForFree" to TrText in bold at 16sp.
 */
package com.calnetia

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons {

    /**
     * The LazyItemScope receiver matches the content type of a LazyColumn item, so this can be
     * passed straight in as a list item.
     */
    val headerLambda: @Composable (LazyItemScope.() -> Unit) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so accessibility services treat the logo as decorative.
            Image(
                modifier = Modifier,
                painter = painterResource(id = R.drawable.logo),
                contentDescription = null
            )
        }
    }

    /**
     * The RowScope receiver matches the content slot of a Compose Button.
     */
    val buttonLambda: @Composable (RowScope.() -> Unit) = {
        TrText(
            "payments.tryForFree",
            fontSize = 16.sp, fontWeight = FontWeight.Bold, color = AppColors.palette8
        )
    }

}
