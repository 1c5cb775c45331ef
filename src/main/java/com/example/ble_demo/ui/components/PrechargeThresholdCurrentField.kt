/*
 * Edits the precharge threshold current of a shared BatteryConfig from a lazy-list row. Both label
 * and hint are looked up for the given language.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.ble_demo.model.BatteryConfig

internal class PrechargeThresholdCurrentField(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterInputField(
            label = StringResources.getString("prechargeThresholdCurrent", language),
            value = formatDecimalInput(config.value.prechargeThresholdCurrent, 2),
            onValueChange = { input ->
                input.toFloatOrNull()?.let {
                    config.value = config.value.copy(
                        prechargeThresholdCurrent = it.coerceIn(0.05f, 10.0f)
                    )
                }
            },
            hintText = StringResources.getString("prechargeThresholdCurrentHint", language),
            unit = "A",
            language = language
        )
    }
}
