/*
 * Draws one entry of a language or protocol picker as a radio-style row and applies the choice on
 * tap. drawItem casts servers[index] to Lang and shows its name after a round marker. The marker
 * holds a dot when that Lang's id matches the view model's current protocol or language. A tap
 * runs a remembered ServerRowClick, which applies lang.id through changeProtocol or changeLanguage
 * and then writes null to diag, the shared state that holds the open dialog kind. The same kind
 * value decides both the setting compared for the dot and the setting changed on click, so the
 * marker and the click always refer to one setting.
 */
package com.calnetia

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every element of servers must be a Lang, since drawItem casts it without a check.
 */
class ServerItemRow(
    private val servers: Array<out Any?>,
    private val interactionSource: MutableInteractionSource,
    private val kind: SettingsDialog,
    private val viewModel: GlobalStateViewModel,
    private val diag: MutableState<SettingsDialog?>,
) {
    /**
     * Renders servers[index].
     */
    @Composable
    fun drawItem(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException if index is outside servers, and ClassCastException if
        // the element is not a Lang.
        val lang = servers[index] as Lang
        val baseModifier = Modifier
        val itemModifier =
            baseModifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 5.dp)
        val interactionSource = interactionSource
        // A new ServerRowClick is built only when kind, viewModel or lang changes. Otherwise the
        // stored handler is reused.
        val onClick = remember(kind, viewModel, lang) {
            ServerRowClick(kind, viewModel, lang, diag)
        }
        // The clickable covers the whole padded row, so tapping either the marker or the name
        // selects the entry. indication = null means no ripple is drawn.
        val rowModifier =
            itemModifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
        val centerVertically = Alignment.CenterVertically
        val arrangements = Arrangement
        val arrangement = arrangements.Start
        Row(rowModifier, horizontalArrangement = arrangement, verticalAlignment = centerVertically) {
            val colors = Color
            // The chain clips and fills a black circle, then applies size(16.dp), a second circle
            // clip and a white fill, forming the marker the dot sits in.
            val background1 =
                baseModifier.size(18.dp).clip(CircleShape)
            val background2 =
                background1.background(colors.Black)
            val background3 =
                background2.size(16.dp).clip(CircleShape)
            val background4 =
                background3.background(colors.White)
            val alignment2 =
                Alignment.CenterHorizontally
            val arrangement2 =
                arrangements.Center
            // Centring in both directions keeps the 5dp dot in the middle of the marker. When
            // nothing matches, the Column stays empty but keeps its modifier size, so every row's
            // text starts at the same x.
            Column(background4, verticalArrangement = arrangement2, horizontalAlignment = alignment2) {
                // A small dot marks the currently selected entry.
                if (kind == SettingsDialog.Protocol) {
                    // Protocol rows compare against viewModel.protocol, and every other kind falls
                    // to the else branch and viewModel.language.
                    // The dot is drawn only when the ids match, so a row shows at most one.
                    if (lang.id == viewModel.protocol) {
                        Box(baseModifier.size(5.dp).clip(CircleShape).background(colors.Black))
                    }
                } else {
                    if (lang.id == viewModel.language) {
                        Box(baseModifier.size(5.dp).clip(CircleShape).background(colors.Black))
                    }
                }
            }
            // This gap separates the marker from the name.
            Spacer(baseModifier.width(10.dp))
            Text(
                lang.name,
                color = AppColors.palette10,
                fontSize = 16.sp,
            )
        }
    }

    /**
     * Lets callers write row(this, index) inside an items block. It only forwards to drawItem.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        drawItem(itemScope, index)
    }
}

/**
 * Click on a picker row: applies the picked language or protocol and closes the picker.
 */
class ServerRowClick(
    private val kind: SettingsDialog,
    private val viewModel: GlobalStateViewModel,
    private val lang: Lang,
    private val diag: MutableState<SettingsDialog?>,
) : () -> Unit {
    /**
     * Example: kind Protocol with lang.id X calls changeProtocol(X). Any other kind calls
     * changeLanguage(X) instead.
     */
    override fun invoke() {
        if (kind == SettingsDialog.Protocol) {
            viewModel.changeProtocol(lang.id)
        } else {
            viewModel.changeLanguage(lang.id)
        }
        // This runs after the setting change, so the choice is applied before the picker is closed
        // by the null write. Composables that read diag recompose on this write.
        diag.value = null
    }
}
