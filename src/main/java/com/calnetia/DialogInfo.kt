package com.calnetia

/**
 * Only message is required; buttons default to "ok" and null.
 */
data class DialogInfo(
    val message: String,
    val firstButton: String = "ok",
    val secondButton: String? = null,
    val onClick: ((Int) -> Unit)? = null
)
