/*
 * Invoking this function object stores its service into the shared selection state, replacing any
 * earlier selection.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.runtime.MutableState

class SelectServiceAction(
    private val service: Service,
    private val selectedService: MutableState<Service>
) : () -> Unit {
    override fun invoke() {
        selectedService.value = service
    }
}
