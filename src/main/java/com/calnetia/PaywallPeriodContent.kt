package com.calnetia

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy list item body for the paywall period picker: two equal-width cards side by side, month on
 * the left and year on the right. The year card carries a badge over its top edge.
 */
internal class PaywallPeriodContent(
    val interactionSource: MutableInteractionSource,
    val viewModel: PaywallViewModel
) : (LazyItemScope, Composer, Int) -> Unit {

    /**
     * Uses the same period number, 1, that the month card passes to price(1). The card's label,
     * price and selection must stay on one number.
     */
    fun selectMonthPeriod(viewModel: PaywallViewModel) {
        viewModel.vpnController.selectPeriod(1)
    }

    /**
     * Uses period 2, matching price(2) on the year card and the purchase button's click in
     * PaywallButtonContent.
     */
    fun selectYearPeriod(viewModel: PaywallViewModel) {
        viewModel.vpnController.selectPeriod(2)
    }

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @Composable
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {

        // Returns early only when the composer allows skipping and the changed flags permit it.
        // skipToGroupEnd keeps the composition's slots aligned without emitting any nodes.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Every traceEventStart is matched by the traceEventEnd at the end, and both run only
        // while tracing is active.
        if (isTraceInProgress()) {
            traceEventStart(
                264381654,
                changed,
                -1,
                "com.calnetia.PaywallController.<anonymous>.<anonymous>.<anonymous> (PaywallController.kt:147)"
            )
        }

        // Outer row node holding both period cards
        val rowModifier = Modifier.fillMaxWidth()
            .padding(30.dp, 30.dp, 30.dp, 30.dp)
            .height(110.dp)
        // Padding comes before height, so the 110dp is the cards' own height and the row takes
        // 170dp in total. Example: on a 400dp-wide screen, 340dp is left inside the padding.
        // Removing the 30dp spacer leaves 310dp, so each weighted card is 155dp wide.
        val rowPolicy = rowMeasurePolicy(Arrangement.f(), Alignment.w(), composer, 6)
        val rowKeyHash = composer.compoundKeyHash
        val rowLocals = composer.currentCompositionLocalMap
        val rowMaterialized = composer.materializeModifier(rowModifier)
        val rowFactory = ComposeUiNode.Constructor
        if (composer.applier == null) {
            invalidApplier()
        }
        // Creates a new layout node when inserting, otherwise reuses the existing one. Each
        // startReusableNode here is closed by an endNode below, in reverse order.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(rowFactory)
        } else {
            composer.useNode()
        }
        val rowUpdater = Updater<ComposeUiNode>(composer)
        rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
        rowUpdater.set(rowLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val setRowKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is written to the node only on insert or when it differs from the
        // remembered value, which avoids a redundant write on every recomposition.
        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
            composer.updateRememberedValue(rowKeyHash)
            composer.apply(rowKeyHash, setRowKeyHash)
        }
        rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)

        // Monthly period card
        val rowScope = RowScopeInstance
        // Clip comes before background and border, so both follow the rounded corners.
        val monthModifier = with(rowScope) { Modifier.weight(1f) }
            .fillMaxHeight()
            .clip(RoundedCornerShape(5.dp))
            .background(AppColors.cardBackground())
            .border(2.dp, AppColors.highlight())
        // The click lambda is remembered and rebuilt only when the viewModel instance changes or
        // nothing is stored yet. Otherwise clickable receives the same lambda on each
        // recomposition.
        composer.startReplaceGroup(725765832)
        val monthChanged = composer.changedInstance(viewModel)
        var monthClick = composer.rememberedValue()
        if (monthChanged || monthClick === Composer.Empty) {
            monthClick = { selectMonthPeriod(viewModel) }
            composer.updateRememberedValue(monthClick)
        }
        val onMonthClick = monthClick as () -> Unit
        composer.endReplaceGroup()
        // Both cards send their interactions to the one shared interactionSource. The indication
        // is null, so no press effect is drawn.
        val monthCardModifier = monthModifier.clickable(interactionSource, null, onClick = onMonthClick)
        val monthPolicy = columnMeasurePolicy(Arrangement.f(), Alignment.m(), composer, 54)
        val monthKeyHash = composer.compoundKeyHash
        val monthLocals = composer.currentCompositionLocalMap
        val monthMaterialized = composer.materializeModifier(monthCardModifier)
        val monthFactory = ComposeUiNode.Constructor
        if (composer.applier == null) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(monthFactory)
        } else {
            composer.useNode()
        }
        val monthUpdater = Updater<ComposeUiNode>(composer)
        monthUpdater.set(monthPolicy, ComposeUiNode.SetMeasurePolicy)
        monthUpdater.set(monthLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val setMonthKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != monthKeyHash) {
            composer.updateRememberedValue(monthKeyHash)
            composer.apply(monthKeyHash, setMonthKeyHash)
        }
        monthUpdater.set(monthMaterialized, ComposeUiNode.SetModifier)

        LocalizedText(
            "payments.periods.month1",
            null,
            16.sp,
            null,
            AppColors.labelText(),
            null,
            true,
            composer,
            1597830,
            42
        )
        // Throws if pendingAction is null when this item composes, so pendingAction must be set
        // before the list shows this item.
        val monthPrice = viewModel.pendingAction!!.price(1)
        Text(
            monthPrice,
            null,
            0L,
            20.sp,
            null,
            FontWeight.c(),
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            199680,
            0,
            131030
        )
        // Closes the month card column. The outer row stays open for the spacer and the year card.
        composer.endNode()

        Spacer(Modifier.width(30.dp), composer, 6)

        // Yearly period card
        val yearModifier = with(rowScope) { Modifier.weight(1f) }.fillMaxHeight()
        // This replace group has its own key, so the year click is remembered separately from the
        // month click.
        composer.startReplaceGroup(725797672)
        val yearChanged = composer.changedInstance(viewModel)
        var yearClick = composer.rememberedValue()
        if (yearChanged || yearClick === Composer.Empty) {
            yearClick = { selectYearPeriod(viewModel) }
            composer.updateRememberedValue(yearClick)
        }
        val onYearClick = yearClick as () -> Unit
        composer.endReplaceGroup()
        // Clickable sits on the outer box, so taps on the badge inside the box also select the
        // year.
        val yearCardModifier = yearModifier.clickable(interactionSource, null, onClick = onYearClick)
        val yearBoxPolicy = maybeCachedBoxMeasurePolicy(Alignment.C(), false)
        val yearBoxKeyHash = composer.compoundKeyHash
        val yearBoxLocals = composer.currentCompositionLocalMap
        val yearBoxMaterialized = composer.materializeModifier(yearCardModifier)
        val yearBoxFactory = ComposeUiNode.Constructor
        if (composer.applier == null) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(yearBoxFactory)
        } else {
            composer.useNode()
        }
        val yearBoxUpdater = Updater<ComposeUiNode>(composer)
        yearBoxUpdater.set(yearBoxPolicy, ComposeUiNode.SetMeasurePolicy)
        yearBoxUpdater.set(yearBoxLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val setYearBoxKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != yearBoxKeyHash) {
            composer.updateRememberedValue(yearBoxKeyHash)
            composer.apply(yearBoxKeyHash, setYearBoxKeyHash)
        }
        yearBoxUpdater.set(yearBoxMaterialized, ComposeUiNode.SetModifier)

        // The column fills the box, so the badge row added after it is laid out in the same box
        // and drawn on top of it.
        val yearColumnModifier = Modifier.fillMaxSize()
            .clip(RoundedCornerShape(5.dp))
            .background(AppColors.accent())
            .border(2.dp, AppColors.highlight())
        val yearColumnPolicy = columnMeasurePolicy(Arrangement.f(), Alignment.m(), composer, 54)
        val yearColumnKeyHash = composer.compoundKeyHash
        val yearColumnLocals = composer.currentCompositionLocalMap
        val yearColumnMaterialized = composer.materializeModifier(yearColumnModifier)
        val yearColumnFactory = ComposeUiNode.Constructor
        if (composer.applier == null) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(yearColumnFactory)
        } else {
            composer.useNode()
        }
        val yearColumnUpdater = Updater<ComposeUiNode>(composer)
        yearColumnUpdater.set(yearColumnPolicy, ComposeUiNode.SetMeasurePolicy)
        yearColumnUpdater.set(yearColumnLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val setYearColumnKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != yearColumnKeyHash) {
            composer.updateRememberedValue(yearColumnKeyHash)
            composer.apply(yearColumnKeyHash, setYearColumnKeyHash)
        }
        yearColumnUpdater.set(yearColumnMaterialized, ComposeUiNode.SetModifier)

        LocalizedText(
            "payments.periods.year1",
            null,
            16.sp,
            null,
            AppColors.labelText(),
            null,
            true,
            composer,
            1597830,
            42
        )
        // Throws if pendingAction is null, the same as the month price.
        Text(
            viewModel.pendingAction!!.price(2),
            null,
            0L,
            20.sp,
            null,
            FontWeight.c(),
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            199680,
            0,
            131030
        )
        LocalizedText(
            "payments.threeDaysFree",
            null,
            16.sp,
            null,
            AppColors.labelText(),
            null,
            false,
            composer,
            24966,
            106
        )
        // Closes only the year column. The box stays open so the badge becomes its second child.
        composer.endNode()

        // Hot offer badge drawn over the top edge of the yearly card
        val hotOfferRowModifier = Modifier.fillMaxWidth()
        // This row is a child of the year box, not the outer row, and fills its width.
        val hotOfferPolicy = rowMeasurePolicy(Arrangement.f(), Alignment.w(), composer, 6)
        val hotOfferKeyHash = composer.compoundKeyHash
        val hotOfferLocals = composer.currentCompositionLocalMap
        val hotOfferMaterialized = composer.materializeModifier(hotOfferRowModifier)
        val hotOfferFactory = ComposeUiNode.Constructor
        if (composer.applier == null) {
            invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(hotOfferFactory)
        } else {
            composer.useNode()
        }
        val hotOfferUpdater = Updater<ComposeUiNode>(composer)
        hotOfferUpdater.set(hotOfferPolicy, ComposeUiNode.SetMeasurePolicy)
        hotOfferUpdater.set(hotOfferLocals, ComposeUiNode.SetResolvedCompositionLocals)
        val setHotOfferKeyHash = ComposeUiNode.SetCompositeKeyHash
        if (composer.inserting || composer.rememberedValue() != hotOfferKeyHash) {
            composer.updateRememberedValue(hotOfferKeyHash)
            composer.apply(hotOfferKeyHash, setHotOfferKeyHash)
        }
        hotOfferUpdater.set(hotOfferMaterialized, ComposeUiNode.SetModifier)

        val hotOfferColor = AppColors.onHighlight()
        // Background comes after offset, so the highlight moves up with the text. The -8dp offset
        // changes drawing only, not layout, so the box does not grow.
        LocalizedText(
            "payments.hotOffer",
            Modifier.padding(5.dp, 0.dp)
                .offset(0.dp, -8.dp)
                .background(AppColors.highlight()),
            14.sp,
            null,
            hotOfferColor,
            null,
            false,
            composer,
            25014,
            104
        )
        // These three endNode calls close the badge row, then the year box, then the outer row.
        // Adding or removing a node above requires changing this count.
        composer.endNode()
        composer.endNode()
        composer.endNode()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
