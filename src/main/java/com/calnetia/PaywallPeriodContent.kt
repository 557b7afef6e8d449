/*
 * Lays out two equal-width period cards, month and year, side by side in a padded 110 dp row for a
 * lazy list item. Each card shows a translated label and a price from
 * viewModel.pendingAction.getPriceText, and a tap calls vpnController.selectTransport with that
 * card's period number. The year card sits in a Box so a hot offer badge can be drawn over its top
 * edge. Each click lambda is cached in its own composer slot and rebuilt only when the viewModel
 * instance changes, and both cards share one interactionSource.
 */
package com.calnetia

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * interactionSource is passed to both cards' clickable modifiers, so it records presses from
 * either card.
 */
internal class PaywallPeriodContent(
    val interactionSource: MutableInteractionSource,
    val viewModel: GlobalStateViewModel
) {

    /**
     * Uses the same period number, 1, that the month card passes to getPriceText(1). The card's
     * label, price and selection must stay on one number.
     */
    fun selectMonthPeriod(viewModel: GlobalStateViewModel) {
        viewModel.vpnController.selectTransport(1)
    }

    /**
     * Uses period 2, matching getPriceText(2) on the year card and the purchase button's click in
     * PaywallButtonContent.
     */
    fun selectYearPeriod(viewModel: GlobalStateViewModel) {
        viewModel.vpnController.selectTransport(2)
    }

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val composer = currentComposer

        // Outer row node holding both period cards
        val rowModifier = Modifier.fillMaxWidth()
            .padding(30.dp, 30.dp, 30.dp, 30.dp)
            .height(110.dp)
        Row(rowModifier, Arrangement.Center, Alignment.Top) {

        // Monthly period card
        val rowScope = this
        // weight(1f) on both cards splits the width left after padding and the spacer equally; on
        // a 360 dp row, 360 minus 60 of padding minus 30 of spacer leaves 270, so each card gets
        // 135 dp.
        val monthModifier = with(rowScope) { Modifier.weight(1f) }
            .fillMaxHeight()
            .clip(RoundedCornerShape(5.dp))
            .background(AppColors.cardBackground)
            .border(2.dp, AppColors.highlight)
        // Distinct group keys keep the month and year lambdas in separate slots, so
        // rememberedValue here never returns the year lambda.
        composer.startReplaceGroup(725765832)
        val monthChanged = composer.changedInstance(viewModel)
        var monthClick = composer.rememberedValue()
        // Composer.Empty marks the first composition; after that the stored lambda is reused until
        // changedInstance sees a different viewModel.
        if (monthChanged || monthClick === Composer.Empty) {
            monthClick = { selectMonthPeriod(viewModel) }
            composer.updateRememberedValue(monthClick)
        }
        val onMonthClick = monthClick as () -> Unit
        composer.endReplaceGroup()
        // Indication is null, so a tap gives no ripple or other visual feedback on the card.
        val monthCardModifier = monthModifier.clickable(interactionSource, null, onClick = onMonthClick)
        Column(monthCardModifier, Arrangement.Center, Alignment.CenterHorizontally) {

        TrText(
            "payments.periods.month1",
            fontSize = 16.sp,
            color = AppColors.labelText,
            trimText = true,
        )
        // Requires pendingAction to be set whenever this composes, since !! throws a
        // NullPointerException otherwise; the year price below has the same requirement.
        val monthPrice = viewModel.pendingAction!!.getPriceText(1)
        Text(
            monthPrice,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        }

        Spacer(Modifier.width(30.dp))

        // Yearly period card
        val yearModifier = with(rowScope) { Modifier.weight(1f) }.fillMaxHeight()
        composer.startReplaceGroup(725797672)
        val yearChanged = composer.changedInstance(viewModel)
        var yearClick = composer.rememberedValue()
        if (yearChanged || yearClick === Composer.Empty) {
            yearClick = { selectYearPeriod(viewModel) }
            composer.updateRememberedValue(yearClick)
        }
        val onYearClick = yearClick as () -> Unit
        composer.endReplaceGroup()
        val yearCardModifier = yearModifier.clickable(interactionSource, null, onClick = onYearClick)
        Box(yearCardModifier, Alignment.TopCenter) {

        val yearColumnModifier = Modifier.fillMaxSize()
            .clip(RoundedCornerShape(5.dp))
            .background(AppColors.accent)
            .border(2.dp, AppColors.highlight)
        // fillMaxSize makes the column cover the whole Box, whose size comes from weight and
        // fillMaxHeight.
        Column(yearColumnModifier, Arrangement.Center, Alignment.CenterHorizontally) {

        TrText(
            "payments.periods.year1",
            fontSize = 16.sp,
            color = AppColors.labelText,
            trimText = true,
        )
        Text(
            viewModel.pendingAction!!.getPriceText(2),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        TrText(
            "payments.threeDaysFree",
            fontSize = 16.sp,
            color = AppColors.labelText,
        )
        }

        // Hot offer badge drawn over the top edge of the yearly card
        val hotOfferRowModifier = Modifier.fillMaxWidth()
        // Declared after the column, so the badge is drawn on top of it; TopCenter on the Box and
        // Center arrangement put it at the middle of the top edge.
        Row(hotOfferRowModifier, Arrangement.Center, Alignment.Top) {

        val hotOfferColor = AppColors.onHighlight
        // offset shifts the badge up 8 dp after layout without changing its size, so it straddles
        // the card's top border; padding comes before background, so the 5 dp sides lie outside
        // the colored area.
        TrText(
            "payments.hotOffer",
            Modifier.padding(5.dp, 0.dp)
                .offset(0.dp, -8.dp)
                .background(AppColors.highlight),
            fontSize = 14.sp,
            color = hotOfferColor,
        )
        // These three braces close the badge row, then the year box, then the outer row.
        }
        }
        }
    }
}
