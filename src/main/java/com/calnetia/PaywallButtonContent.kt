/*
 * Draws one centered 250 by 40 dp purchase button for a lazy list item, whose tap calls
 * vpnController.selectTransport(2), the same period number the year card in PaywallPeriodContent
 * passes. The click lambda is kept in a composer slot and rebuilt only when a different viewModel
 * instance arrives.
 */
package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PaywallButtonContent(val viewModel: GlobalStateViewModel) {

    /**
     * Takes the view model as a parameter even though the class holds one; the composable passes
     * the viewModel property, so both refer to the same object.
     */
    fun selectYearPeriod(viewModel: GlobalStateViewModel) {
        viewModel.vpnController.selectTransport(2)
    }

    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val composer = currentComposer

        // Row node wrapping the purchase button
        val rowModifier = Modifier.fillMaxWidth()
        Row(rowModifier, Arrangement.Center, Alignment.Top) {

        val buttonColors = ButtonDefaults.buttonColors(
            AppColors.accent,
        )
        val buttonModifier = Modifier.width(250.dp).height(40.dp)
        // The replace group gives the cached lambda its own slot; startReplaceGroup and
        // endReplaceGroup must stay paired or later slots go out of step.
        composer.startReplaceGroup(725868824)
        val yearChanged = composer.changedInstance(viewModel)
        var yearClick = composer.rememberedValue()
        // On first composition the slot holds Composer.Empty, so a lambda is created and stored;
        // after that it is reused until changedInstance reports a different viewModel, so Button
        // gets the same onClick across recompositions.
        if (yearChanged || yearClick === Composer.Empty) {
            yearClick = { selectYearPeriod(viewModel) }
            composer.updateRememberedValue(yearClick)
        }
        val onYearClick = yearClick as () -> Unit
        composer.endReplaceGroup()

        // The button's label comes from the shared ComposableSingletons.buttonLambda rather than
        // being built here.
        Button(
            onYearClick,
            buttonModifier,
            colors = buttonColors,
            content = ComposableSingletons.buttonLambda,
        )
        // Closes the row opened above.
        }
    }
}
