/*
 * Renders one lazy-list row that edits the state-switch delay in seconds. The field is seeded from
 * the shared config and written back only when the text parses as an Int.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

/**
 * 状态切换延时参数项
 * 
 * 功能说明：
 * - 设置充电状态切换时的延时时间
 * - 单位：秒
 * 
 * @param language 界面语言代码，用于多语言支持
 * @param config 电池配置状态的可变引用，直接修改配置对象
 */
class StateSwitchDelayItem(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val title = StringResources.getString("stateSwitchDelay", language)
        val defaultValue = config.value.stateSwitchDelay.toString()
        // Unlike the sibling rows, no description is passed here, so ParameterInputField uses its
        // own default for that parameter.
        ParameterInputField(
            title = title,
            defaultValue = defaultValue,
            onValueChange = remember {
                { value: String -> 
                    value.toIntOrNull()?.let { 
                        // "5" sets stateSwitchDelay to 5. An empty field parses to null, so
                        // clearing it keeps the old delay.
                        config.value = config.value.copy(stateSwitchDelay = it) 
                    } 
                }
            },
            unit = "S",
            keyboardType = KeyboardType.Number,
            language = language
        )
    }
}
