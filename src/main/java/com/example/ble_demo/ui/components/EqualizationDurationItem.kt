/*
 * Renders one lazy-list row that edits the equalization duration in minutes. The field text comes
 * from the current config, and only input that parses as an Int replaces the config.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

/**
 * 均衡充电持续时间参数项
 * 
 * 功能说明：
 * - 设置均衡充电的持续时长
 * - 单位：分钟
 * 
 * @param language 界面语言代码，用于多语言支持
 * @param config 电池配置状态的可变引用，直接修改配置对象
 */
class EqualizationDurationItem(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val title = StringResources.getString("equalizationDuration", language)
        val defaultValue = config.value.equalizationDuration.toString()
        // This is a fixed literal, so unlike the title it does not change with language.
        val desc = "均衡充电的持续时间（分钟）"
        ParameterInputField(
            title = title,
            defaultValue = defaultValue,
            onValueChange = remember {
                { value: String -> 
                    value.toIntOrNull()?.let { 
                        // Every other field of the config is carried over by copy, so for input
                        // "30" only equalizationDuration becomes 30.
                        config.value = config.value.copy(equalizationDuration = it) 
                    } 
                }
            },
            description = desc,
            unit = "MIN",
            keyboardType = KeyboardType.Number,
            language = language
        )
    }
}
