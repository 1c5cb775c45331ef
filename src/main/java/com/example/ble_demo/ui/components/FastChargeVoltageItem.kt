/*
 * Renders one lazy-list row editing the fast-charge voltage. The value is shown through
 * formatDecimalInput and stored as a Float.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ble_demo.model.BatteryConfig

/**
 * 快充电压参数项
 * 
 * 功能说明：
 * - 设置快速充电阶段的目标电压
 * - 单位：V
 * 
 * @param language 界面语言代码，用于多语言支持
 * @param config 电池配置状态的可变引用，直接修改配置对象
 */
class FastChargeVoltageItem(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val title = StringResources.getString("fastChargeVoltage", language)
        // Passes 2 as the second argument, against 3 for the temperature coefficient.
        val defaultValue = formatDecimalInput(config.value.fastChargeVoltage, 2)
        val desc = "快速充电阶段的目标电压"
    ParameterInputField(title, defaultValue, remember { { value: String -> value.toFloatOrNull()?.let { 
        // "14.4" stores 14.4f, while text that toFloatOrNull rejects, such as "" or "14,4", keeps
        // the previous voltage.
        config.value = config.value.copy(fastChargeVoltage = it) 
    } } }, description = desc, unit = "V", language = language)
    }
}
