/*
 * Shows the dialog held in the shared GlobalStateViewModel's dialog field as an AlertDialog. Each
 * button calls the dialog's onClickCallback with its own index, 0 for the confirm button and 1 for
 * the secondary button, and then sets the field to null. Tapping outside or pressing back clears
 * the field without calling the callback. Labels and the message fall back to defaults when their
 * fields are null.
 */
package com.calnetia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calnetia.AppColors.buttonBackground
import com.calnetia.AppColors.palette10
import com.calnetia.AppColors.palette8

@Composable
fun ShowDialog() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner. This composable
    // therefore reads and writes the same dialog state as other composables under that owner.
    val gsvm = viewModel<GlobalStateViewModel>()

    // Used only for outside taps and back presses. Unlike the buttons, it never reports a choice
    // to the callback.
    fun dismissDialog() {
        gsvm.dialog = null
    }

    // The secondary button is only shown when the dialog has a label for it
    var dismissButton: @Composable() (() -> Unit)? = null;
    if (gsvm.dialog?.secondButtonLabel != null) {
        dismissButton = {
            Button(
                colors = ButtonDefaults.buttonColors(backgroundColor = buttonBackground),
                onClick = {
                    gsvm.dialog?.onClickCallback?.invoke(1)
                    gsvm.dialog = null
                },
            ) {
                // The label is read from gsvm at composition time rather than captured earlier, so
                // it always follows the current dialog.
                TrText(
                    gsvm.dialog?.secondButtonLabel ?: "",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = palette8
                )
            }

        }
    }


    AlertDialog(
        backgroundColor = palette10,
        onDismissRequest = { dismissDialog() },
        dismissButton = dismissButton,
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(backgroundColor = buttonBackground),
                onClick = {
                    gsvm.dialog?.onClickCallback?.invoke(0)
                    gsvm.dialog = null
                },
            ) {
                TrText(
                    gsvm.dialog?.firstButtonLabel ?: "OK",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = palette8
                )
            }
        },
        title = ComposableSingletonsShowDialogKt.`lambda-1`,
        text =
            {
                TrText(
                    gsvm.dialog?.messageText ?: "", modifier = Modifier.fillMaxWidth(),
                    fontSize = 16.sp,
                    color = palette8,
                    textAlign = TextAlign.Center,
                )
            }
    )
}
