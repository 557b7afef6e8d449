package com.calnetia

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps so they don't reach the content underneath the loader.
object NoOpPointerHandler : PointerInputEventHandler {
    /**
     * Detects taps only and ignores them. Other gestures are not handled here.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { /* no-op */ })
    }
}
