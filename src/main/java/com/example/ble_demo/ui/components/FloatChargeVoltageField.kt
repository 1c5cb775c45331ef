/*
 * Edits the float charge voltage of a shared BatteryConfig from a lazy-list row. The stored value
 * is shown through formatDecimalInput with precision argument 2.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig

internal class FloatChargeVoltageField(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterInputField(
            label = StringResources.getString("floatChargeVoltage", language),
            value = formatDecimalInput(config.value.floatChargeVoltage, 2),
            onValueChange = { input ->
                input.toFloatOrNull()?.let {
                    config.value = config.value.copy(floatChargeVoltage = it)
                }
            },
            hintText = "浮充阶段的维持电压，用于保持电池满电状态",
            unit = "V",
            language = language
        )
    }
}
