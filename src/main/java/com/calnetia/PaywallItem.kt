/*
 * Renders a paywall header inside a lazy list item as a Compose function, choosing its content
 * from the view model's status message on each recomposition. An empty message gives a column of
 * four translated feature rows, each with a tinted check icon. The value "all" gives one
 * translated line. Any other value is put into a translated template and shown upper-cased.
 */
package com.calnetia

import android.content.Context

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Paywall header item: the feature list when no server name is set,
// otherwise the access message for all servers or for the named server.
class PaywallItem(
    private val viewModel: GlobalStateViewModel,
    private val context: Context
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Matching uses exact string equality, so a message such as "All" reaches the else branch
        // and is treated as a server name. There the name is substituted before uppercase() runs,
        // so it is upper-cased with the template: "de-1" shows as "DE-1".
        when (viewModel.statusMessage) {
            "" -> Column(Modifier.padding(20.dp)) {
                // Rows appear on screen in this array's order, and each key is passed to TrText
                // for translation.
                arrayOf(
                    "features.speed",
                    "features.support",
                    "features.anonymous",
                    "features.absenceOfLogs"
                ).forEach { feature ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With a null contentDescription, accessibility services treat the check
                        // icon as decoration and read only the label beside it.
                        Image(
                            painter = painterResource(R.drawable.paywall_check),
                            contentDescription = null,
                            colorFilter = ColorFilter.tint(AppColors.iconTint)
                        )
                        Spacer(Modifier.width(10.dp))
                        TrText(
                            key = feature,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            "all" -> TrText(key = "payments.getAccessAllServers")

            else -> Text(
                text = I18n.translate(context, "payments.getAccess", viewModel.language)
                    .replace("%{serverName}", viewModel.statusMessage)
                    .uppercase(),
                fontSize = 25.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
