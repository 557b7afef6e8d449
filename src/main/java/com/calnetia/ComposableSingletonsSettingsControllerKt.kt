/*
 * Supplies three LazyItemScope lambdas that draw bold section headers, all at the shared TITLE
 * size. The first has no padding. The second and third get 20dp of top padding, which separates
 * them from whatever items come before them in the lazy list.
 */
package com.calnetia

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsSettingsControllerKt {
    internal val `lambda-1`: @Composable LazyItemScope.() -> Unit =
        {
            TrText(
                "account.account",
                fontSize = TITLE,
                fontWeight = FontWeight.Bold,
            )
        }

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit =
        {
            TrText(
                "account.subscription",
                modifier = Modifier.padding(top = 20.dp),
                fontSize = TITLE,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Unlike the other two, this one uses Material Text with a fixed literal. It sets its colour
     * to AppTheme.text explicitly, while the TrText calls here pass no colour.
     */
    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "VPN",
                modifier = Modifier.padding(top = 20.dp),
                fontSize = TITLE,
                fontWeight = FontWeight.Bold,
                color = AppTheme.text,
            )
        }
}
