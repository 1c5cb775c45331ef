/*
 * Edits the maximum charge current of a shared BatteryConfig from a lazy-list row. The value is
 * shown with precision argument 1, and both label and hint are looked up for the language.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig

internal class MaxChargeCurrentField(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterInputField(
            label = StringResources.getString("maxChargeCurrent", language),
            value = formatDecimalInput(config.value.maxChargeCurrent, 1),
            onValueChange = { input ->
                input.toFloatOrNull()?.let {
                    config.value = config.value.copy(
                        maxChargeCurrent = it.coerceIn(0.0f, 60.0f)
                    )
                }
            },
            hintText = StringResources.getString("maxChargeCurrentHint", language),
            unit = "A",
            language = language
        )
    }
}
