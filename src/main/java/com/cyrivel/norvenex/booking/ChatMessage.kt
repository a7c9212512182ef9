/*
 * A chat entry from the user or the bot, with text and optional links, a link label and buttons.
 */
package com.cyrivel.norvenex.booking

data class ChatMessage(
    val id: String,
    val role: Role,
    val text: String,
    val links: List<Pair<String, String>> = emptyList(),
    val linkLabel: String? = null,
    val buttons: List<ChatButton> = emptyList()
) {
    enum class Role { User, Bot }
}
