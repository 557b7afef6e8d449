package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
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
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

/**
 * Lazy list item holding the purchase button in a full-width row.
 */
internal class PaywallButtonContent(val viewModel: PaywallViewModel) : (LazyItemScope, Composer, Int) -> Unit {

    /**
     * Uses the same period 2 as the year card, so tapping the button selects the year period.
     */
    fun selectYearPeriod(viewModel: PaywallViewModel) {
        viewModel.vpnController.selectPeriod(2)
    }

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @Composable
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {

        // Skips emitting this item when the composer allows skipping and the changed flags permit
        // it.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -653186803,
                changed,
                -1,
                "com.calnetia.PaywallController.<anonymous>.<anonymous>.<anonymous> (PaywallController.kt:220)"
            )
        }

        // Row node wrapping the purchase button
        val rowModifier = Modifier.fillMaxWidth()
        val rowPolicy = rowMeasurePolicy(Arrangement.f(), Alignment.w(), composer, 6)
        val rowKeyHash = composer.compoundKeyHash
        val rowLocals = composer.currentCompositionLocalMap
        val rowMaterialized = composer.materializeModifier(rowModifier)
        val rowFactory = ComposeUiNode.Constructor
        if (composer.applier == null) {
            invalidApplier()
        }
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
        // The key hash is applied only on insert or when it changed since the last composition.
        if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
            composer.updateRememberedValue(rowKeyHash)
            composer.apply(rowKeyHash, setRowKeyHash)
        }
        rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)

        // The button background uses the accent color, the same as the year card's fill.
        val buttonColors = ButtonDefaults.buttonColors(
            AppColors.accent(),
            0L,
            0L,
            0L,
            composer,
            ButtonDefaults.`$stable` shl 12 or 6,
            14
        )
        val buttonModifier = Modifier.width(250.dp).height(40.dp)
        // The click lambda is rebuilt only for a new viewModel instance or an empty slot.
        // Otherwise the Button keeps the same remembered lambda.
        composer.startReplaceGroup(725868824)
        val yearChanged = composer.changedInstance(viewModel)
        var yearClick = composer.rememberedValue()
        if (yearChanged || yearClick === Composer.Empty) {
            yearClick = { selectYearPeriod(viewModel) }
            composer.updateRememberedValue(yearClick)
        }
        val onYearClick = yearClick as () -> Unit
        composer.endReplaceGroup()

        Button(
            onYearClick,
            buttonModifier,
            false,
            null,
            null,
            null,
            null,
            buttonColors,
            null,
            PaywallLabels.buttonLabel(),
            composer,
            805306416,
            380
        )
        // Closes the row node opened above. It must stay paired with that startReusableNode.
        composer.endNode()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
