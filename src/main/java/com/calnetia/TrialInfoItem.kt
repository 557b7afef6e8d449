/*
 * Builds one lazy-list item that shows the short-trial description in the view model's language,
 * with the trial length and yearly price filled in.
 */
package com.calnetia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Trial price line: the translated short-trial description with the yearly price filled in.
class TrialInfoItem(
    private val context: Context,
    private val viewModel: GlobalStateViewModel
) {
    @Composable
    fun LazyItemScope.content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The substitution is nested. A template like "Try %{specialOfferPeriod} days, then
            // %{price}" with a year template "%{price} per year" and price text P becomes "Try 3
            // days, then P per year".
            val priceText = I18n.translate(context, "payments.shortTrialDescription", viewModel.language)
                .replace("%{specialOfferPeriod}", "3")
            // `%{price}` is replaced with the text built from `payments.periodPrice.year1`
            val priceTemplate = I18n.translate(context, "payments.periodPrice.year1", viewModel.language)
            // This throws if viewModel.pendingAction is null, so the item must be composed only
            // once that is set.
            val yearlyPriceText = priceTemplate.replace("%{price}", viewModel.pendingAction!!.getPriceText(2))
            Text(
                text = priceText.replace("%{price}", yearlyPriceText),
                color = AppColors.palette10
            )
        }
    }
}
