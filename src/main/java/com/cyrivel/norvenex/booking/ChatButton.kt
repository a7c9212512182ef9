/*
 * A labelled value shown as one of a ChatMessage's buttons, with an optional type.
 */
package com.cyrivel.norvenex.booking

data class ChatButton(
    val label: String,
    val value: String,
    val type: String? = null
)
