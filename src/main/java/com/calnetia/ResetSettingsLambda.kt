/*
 * Callable object that closes a settings dialog by setting the shared dialog state to null, which
 * removes the dialog on recomposition.
 */
package com.calnetia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ResetSettingsLambda(private val label: MutableState<SettingsDialog?>) {

    suspend operator fun invoke(scope: CoroutineScope) {
        this.label.value = null
    }
}
