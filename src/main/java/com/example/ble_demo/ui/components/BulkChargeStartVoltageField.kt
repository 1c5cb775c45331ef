/*
 * Shows one lazy-list row for editing the bulk charge start voltage held in a shared BatteryConfig
 * state. Each parsed edit writes back a copy of the whole config, which recomposes every reader.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig

internal class BulkChargeStartVoltageField(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterInputField(
            label = StringResources.getString("bulkChargeStartVoltage", language),
            value = formatDecimalInput(config.value.bulkChargeStartVoltage, 2),
            onValueChange = { input ->
                input.toFloatOrNull()?.let {
                    config.value = config.value.copy(bulkChargeStartVoltage = it)
                }
            },
            hintText = "恒流快充开始的电压阈值",
            unit = "V",
            language = language
        )
    }
}
