/*
 * Holds one weekday's availability settings plus flags for whether its time dropdowns are open.
 */
package com.cyrivel.norvenex.booking

data class DayState(
    val dayOfWeek: Int,
    val name: String,
    val isEnabled: Boolean,
    val startTime: Int,
    val endTime: Int,
    val isAllDay: Boolean,
    val showStartDropdown: Boolean = false,
    val showEndDropdown: Boolean = false
)
