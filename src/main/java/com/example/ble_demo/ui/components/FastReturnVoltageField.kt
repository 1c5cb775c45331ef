/*
 * Shows one lazy-list row for editing the fast return voltage in a shared BatteryConfig state.
 * Each parsed edit is written back as a copy of the whole config.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig

internal class FastReturnVoltageField(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterInputField(
            label = StringResources.getString("fastReturnVoltage", language),
            value = formatDecimalInput(config.value.fastReturnVoltage, 2),
            onValueChange = { input ->
                input.toFloatOrNull()?.let {
                    config.value = config.value.copy(fastReturnVoltage = it)
                }
            },
            hintText = "电池电压低于此值时，从浮充返回快充模式",
            unit = "V",
            language = language
        )
    }
}
