/*
 * Renders one lazy-list row that edits the temperature compensation coefficient in V/°C. The
 * stored Float is formatted for display, and any text that parses as a Float is saved back.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.ble_demo.model.BatteryConfig

/**
 * 温度补偿系数参数项
 * 
 * 功能说明：
 * - 设置充电电压的温度补偿系数（V/°C）
 * 
 * @param language 界面语言代码，用于多语言支持
 * @param config 电池配置状态的可变引用，直接修改配置对象
 */
class TemperatureCompensationItem(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val title = StringResources.getString("temperatureCompensation", language)
        // Passes 3 as the second argument, where the fast-charge voltage passes 2.
        val defaultValue = formatDecimalInput(config.value.temperatureCompensation, 3)
        val desc = "温度补偿系数，根据温度自动调整充电电压（V/°C）"
        ParameterInputField(
            title = title,
            defaultValue = defaultValue,
            onValueChange = remember {
                { value: String -> 
                    value.toFloatOrNull()?.let { 
                        // "-0.018" is stored as -0.018f because the minus sign is accepted.
                        // Unparsable text leaves the coefficient unchanged.
                        config.value = config.value.copy(temperatureCompensation = it) 
                    } 
                }
            },
            description = desc,
            unit = "V/°C",
            language = language
        )
    }
}
