package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** The setting a message asks for: its key or label exactly, else the first whose key or label the message contains. */
fun matchChatbotSetting(message: String, settings: List<ChatbotSetting>): ChatbotSetting? {
    val text = message.trim().lowercase()
    if (text.isEmpty()) return null
    fun names(s: ChatbotSetting) = listOf(s.key.lowercase(), s.key.lowercase().replace('_', ' '), s.label.lowercase())
    return settings.firstOrNull { s -> text in names(s) } ?: settings.firstOrNull { s -> names(s).any { it.isNotBlank() && it in text } }
}

/** A setting's options as buttons: strings (another setting's key, or plain text) or objects with label/value/key/url/type. */
internal fun chatOptionButtons(options: JsonElement?, settings: List<ChatbotSetting>): List<ChatButton> {
    val list = when (options) {
        is JsonArray -> options
        is JsonPrimitive -> options.contentOrNull?.let { runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull() }
        else -> null
    } ?: return emptyList()
    return list.mapNotNull { option ->
        when (option) {
            is JsonPrimitive -> option.contentOrNull?.let { v -> ChatButton(settings.find { it.key == v }?.label ?: v, v) }
            is JsonObject -> {
                fun field(k: String) = (option[k] as? JsonPrimitive)?.contentOrNull
                val value = field("value") ?: field("key") ?: field("url") ?: field("label") ?: return@mapNotNull null
                ChatButton(field("label") ?: settings.find { it.key == value }?.label ?: value, value, field("type") ?: if (field("url") != null) "link" else null)
            }
            else -> null
        }
    }
}

private val DAYS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
private fun clock(m: Int) = "%d:%02d %s".format((m / 60 + 11) % 12 + 1, m % 60, if (m % 1440 < 720) "AM" else "PM")

/** The bot's answer to a message or button value; unmatched text gets the top-level buttons again. */
internal fun chatReply(
    message: String,
    settings: List<ChatbotSetting>,
    services: List<Service>,
    barbers: List<Barber>,
    schedules: List<BarberSchedule>,
    profiles: List<DbUser>
): ChatMessage {
    val setting = matchChatbotSetting(message, settings)
    val topic = (setting?.let { "${it.key} ${it.label}" } ?: message).lowercase()
    val parts = mutableListOf<String>()
    setting?.response?.let { parts += it }
    if ("service" in topic || "price" in topic) {
        val items = services.map { ChatbotServiceItem(it.id, it.name, it.description, it.durationMinutes, it.price, "₱%,.2f".format(it.price)) }
        val answer = ChatbotServicesResponse(ok = items.isNotEmpty(), services = items, responseText = items.joinToString("\n") { "• ${it.name} — ${it.priceLabel}" })
        parts += if (answer.ok) answer.responseText else "No services available right now."
    }
    if ("barber" in topic || "schedule" in topic) {
        parts += barbers.joinToString("\n") { b ->
            val name = profiles.find { it.id == b.userId }?.let { "${it.firstName} ${it.lastName}" } ?: b.name
            val days = schedules.filter { it.barberId == b.id && !it.isDayOff }.sortedBy { it.dayOfWeek }
            // Days with the same hours share one entry: "Mon, Tue 10:00 AM–8:00 PM".
            "• $name: " + if (days.isEmpty()) "no schedule yet" else days.groupBy { it.startTime to it.endTime }.entries
                .joinToString("; ") { (h, d) -> d.joinToString(", ") { DAYS[it.dayOfWeek % 7] } + " ${clock(h.first)}–${clock(h.second)}" }
        }.ifEmpty { "No barbers available right now." }
    }
    if (parts.isEmpty()) return ChatMessage("", ChatMessage.Role.Bot, "Sorry, I didn't get that. Please pick one of these:", buttons = settings.map { ChatButton(it.label, it.key) })
    return ChatMessage("", ChatMessage.Role.Bot, parts.joinToString("\n\n"), buttons = chatOptionButtons(setting?.options, settings))
}

@Composable
fun FloatingChatWidget(
    barbers: List<Barber>,
    barberSchedules: List<BarberSchedule>,
    services: List<Service>,
    chatbotSettings: List<ChatbotSetting>,
    allProfiles: List<DbUser>,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The greeting follows the current settings, so rows loaded after the chat opened still show.
    val greeting = ChatMessage("greeting", ChatMessage.Role.Bot, "Hi! I'm the Clipper House assistant. How can I help you today?", buttons = chatbotSettings.map { ChatButton(it.label, it.key) })
    val history = remember { mutableStateListOf<ChatMessage>() }
    val messages = listOf(greeting) + history
    var input by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val uriHandler = LocalUriHandler.current
    LaunchedEffect(history.size) { listState.scrollToItem(messages.lastIndex) }

    fun send(label: String, value: String) {
        if (value.isBlank()) return
        history += ChatMessage("u${history.size}", ChatMessage.Role.User, label)
        history += chatReply(value, chatbotSettings, services, barbers, barberSchedules, allProfiles).copy(id = "b${history.size}")
    }

    Card(
        modifier = modifier.width(320.dp).height(480.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(8.dp)
    ) {
        Row(Modifier.fillMaxWidth().background(Color.Black).padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Clipper House Assistant", color = Color(0xFFFFB300), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, contentDescription = "Close chat", tint = Color.White) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(messages, key = { _, m -> m.id }) { i, m ->
                val mine = m.role == ChatMessage.Role.User
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                    Box(
                        Modifier.widthIn(max = 250.dp)
                            .background(if (mine) Color(0xFFFFB300) else Color(0xFFEEEEEE), RoundedCornerShape(12.dp))
                            .padding(10.dp)
                    ) { Text(m.text, color = Color.Black, fontSize = 13.sp) }
                    // Only the latest bot message offers its buttons.
                    if (i == messages.lastIndex) m.buttons.forEach { b ->
                        OutlinedButton(onClick = { if (b.type == "link") uriHandler.openUri(b.value) else send(b.label, b.value) }) {
                            Text(b.label, color = Color.Black, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = input, onValueChange = { input = it }, placeholder = { Text("Type a message") }, singleLine = true, modifier = Modifier.weight(1f))
            IconButton(onClick = { send(input.trim(), input); input = "" }) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = Color(0xFFFFB300))
            }
        }
    }
}
