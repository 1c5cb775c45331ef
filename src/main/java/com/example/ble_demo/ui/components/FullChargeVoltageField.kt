/*
 * Edits the full charge voltage of a shared BatteryConfig from a lazy-list row. The label is
 * looked up in StringResources for the given language, and the value is shown in volts.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig

internal class FullChargeVoltageField(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterInputField(
            label = StringResources.getString("fullChargeVoltage", language),
            value = formatDecimalInput(config.value.fullChargeVoltage, 2),
            onValueChange = { input ->
                input.toFloatOrNull()?.let {
                    config.value = config.value.copy(fullChargeVoltage = it)
                }
            },
            hintText = "判定电池已充满的电压阈值",
            unit = "V",
            language = language
        )
    }
}
