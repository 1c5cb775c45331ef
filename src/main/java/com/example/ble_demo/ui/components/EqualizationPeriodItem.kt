/*
 * Renders one lazy-list row that edits the equalization period in hours. It reads the period from
 * the shared config and stores whole-number edits back into it.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType
import com.example.ble_demo.model.BatteryConfig

/**
 * 均衡充电周期参数项
 * 
 * 功能说明：
 * - 设置均衡充电的间隔周期
 * - 单位：小时
 * 
 * @param language 界面语言代码，用于多语言支持
 * @param config 电池配置状态的可变引用，直接修改配置对象
 */
class EqualizationPeriodItem(
    private val language: String,
    private val config: MutableState<BatteryConfig>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The title is looked up by key and language, whereas the description and unit below are
        // fixed strings.
        val title = StringResources.getString("equalizationPeriod", language)
        val defaultValue = config.value.equalizationPeriod.toString()
        val desc = "多少小时后再次执行均衡充电"
        ParameterInputField(
            title = title,
            defaultValue = defaultValue,
            onValueChange = remember {
                { value: String -> 
                    value.toIntOrNull()?.let { 
                        // toIntOrNull accepts a leading minus sign, so typing "-4" stores -4 as
                        // the period.
                        config.value = config.value.copy(equalizationPeriod = it) 
                    } 
                }
            },
            description = desc,
            unit = "H",
            keyboardType = KeyboardType.Number,
            language = language
        )
    }
}
