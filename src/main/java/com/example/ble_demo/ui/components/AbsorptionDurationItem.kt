/*
 * Renders one lazy-list row that edits the absorption duration in minutes. The field is seeded
 * from the shared config state, and each whole number typed in is written back as a new
 * BatteryConfig copy.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

/**
 * 吸收持续时间参数项
 * 
 * 功能说明：
 * - 设置恒压(吸收)阶段的最大持续时间
 * - 超过此时间后转为浮充
 * - 单位：分钟
 * 
 * @param language 界面语言代码，用于多语言支持
 * @param config 电池配置状态的可变引用，直接修改配置对象
 */
class AbsorptionDurationItem(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val title = StringResources.getString("absorptionDuration", language)
        val defaultValue = config.value.absorptionDuration.toString()
        val desc = "恒压(吸收)阶段的最大持续时间，超时后转为浮充"
        ParameterInputField(
            title = title,
            defaultValue = defaultValue,
            onValueChange = remember {
                { value: String -> 
                    value.toIntOrNull()?.let { 
                        // Replacing config.value with a copy is what lets the state notify its
                        // readers. For example, "90" stores 90, while "", "1.5" or "9a" give null
                        // and leave the config as it was.
                        config.value = config.value.copy(absorptionDuration = it) 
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
