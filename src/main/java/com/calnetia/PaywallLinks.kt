/*
 * Renders a centered row of two bold, clickable labels for a lazy list item. One label opens the
 * privacy policy and the other the terms of use. invoke delegates to renderLinks. The companion
 * functions build each URL with VPNSDK.encodeParam and pass the result to the UriHandler, so they
 * need no composition to be called. Both labels share one interaction source and show no press
 * indication.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlalin.vpnsdk.VPNSDK

/**
 * Both dependencies come from the caller, and the class keeps no other state.
 */
class PaywallLinks(
    private val interactionSource: MutableInteractionSource,
    private val uriHandler: UriHandler,
)
{
    @Composable
    operator fun invoke(item: LazyItemScope)
    {
        renderLinks(item)
    }


    companion object {
        fun openPrivacyPolicy(uriHandler: UriHandler)
        {
            // The template contains a {cdomain} placeholder. The value given to openUri is
            // whatever encodeParam returns for it.
            val url = VPNSDK.encodeParam("https://{cdomain}/urls/?action=privacy")
            uriHandler.openUri(url)
        }

        fun openTermsOfUse(uriHandler: UriHandler)
        {
            val url = VPNSDK.encodeParam("https://{cdomain}/urls/?action=terms")
            uriHandler.openUri(url)
        }
    }


    @Composable
    fun renderLinks(item: LazyItemScope) {
        // Full width with 15dp padding keeps the centered pair in the middle of the list item.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            TrText(
                "payments.privacyPolicy",
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { openPrivacyPolicy(uriHandler) },
                ),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )

            Spacer(modifier = Modifier.width(30.dp))

            TrText(
                "termsOfUse",
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { openTermsOfUse(uriHandler) },
                ),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
