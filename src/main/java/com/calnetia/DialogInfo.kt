package com.calnetia

/**
 * Only messageText is required; buttons default to "ok" and null.
 */
data class DialogInfo(
    val messageText: String,
    val firstButtonLabel: String = "ok",
    val secondButtonLabel: String? = null,
    val onClickCallback: ((Int) -> Unit)? = null
)
