/*
 * Renders translated text with Compose Text, reading the language from a shared view model so the
 * text recomposes when the language changes. Styling defaults to 25 sp, normal weight and
 * palette10, and callers override these per use.
 */
package com.calnetia

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Shows the translation of a key in the language held by the global view model.
@Composable
internal fun TrText(
    key: String,
    modifier: Modifier? = null,
    fontSize: TextUnit = 25.sp,
    fontWeight: FontWeight? = FontWeight.Normal,
    color: Color = AppColors.palette10,
    textAlign: TextAlign? = null,
    trimText: Boolean = false,
) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so every TrText
    // under that owner reads the same language.
    val globalViewModel: GlobalStateViewModel = viewModel()
    val context = LocalContext.current
    val language = globalViewModel.language
    // With trimText, surrounding whitespace is removed, so a translation of " Log in " is shown as
    // "Log in".
    val text =
        if (trimText) {
            I18n.translate(context, key, language).trim()
        } else {
            I18n.translate(context, key, language)
        }
    // A null modifier calls Text without one, so Text falls back to its own default modifier.
    if (modifier == null) {
        Text(
            text = text,
            fontSize = fontSize,
            fontWeight = fontWeight,
            color = color,
            textAlign = textAlign,
        )
    } else {
        Text(
            text = text,
            modifier = modifier,
            fontSize = fontSize,
            fontWeight = fontWeight,
            color = color,
            textAlign = textAlign,
        )
    }
}
