/*
 * Renders a battery's charging settings as rows inside a column that the caller supplies, and
 * reports edits back through a callback. Eight voltage rows and one absorption-time row are
 * read-only. Two current rows can be edited. An edit builds a copy of the config with the new
 * value clamped and passes it to the callback. Nothing is stored here, so a changed value only
 * appears once the caller builds the content again with the new config.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.model.BatteryConfig

/**
 * Holds the inputs for one render: the language code, the config snapshot, and the change
 * callback. All three are vals. An edit is based on the captured snapshot, so passing the result
 * back to the caller is the only way the change takes effect. The two editable currents are
 * clamped differently. The precharge threshold is kept within 0.05 to 10, so entering 0 gives 0.05
 * and entering 12 gives 10. The maximum charge current is kept within 0 to 60, so 75 becomes 60.
 * Only the maximum-current row asks for the "unlimited" dropdown.
 */
class BatteryParametersCardContent(
    private val language: String,
    private val batteryConfig: BatteryConfig,
    private val onConfigChange: (BatteryConfig) -> Unit
) {
    /**
     * Declaring this as an operator lets the caller invoke an instance like a function, for
     * example content(this) inside a ColumnScope. Every recomposition reads the config captured at
     * construction rather than any newer value.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Makes the caller's ColumnScope the receiver for everything nested inside. The inner
        // Column only applies a plain padding modifier, so the scope gives the layout nothing
        // beyond that receiver.
        with(scope) {
                // The content is laid out with 12dp padding and 4dp spacing between items,
                // left-aligned. The heading comes first, then the read-only rows, then the two
                // editable current rows. Hard-coded labels use English only when the language is
                // exactly "en", so "EN" or "fr" get the Chinese text. The absorption row adds the
                // unit directly to the stored number: 240 shows as "240 min" in English and
                // "240分钟" otherwise. Each voltage is shown through formatVoltageDisplay.
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 充电参数标题
                    Text(
                        text = StringResources.getString("chargingParams", language),
                        color = Color(0xFF2196F3),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    
                    // 标称电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Nominal Voltage" else "标称电压",
                        value = formatVoltageDisplay(batteryConfig.nominalVoltage),
                        description = if (language == "en") "Rated operating voltage of the battery" else "电池的标称电压，如12V铅酸电池标称电压为12V",
                        language = language
                    )
                    
                    // 快充电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Fast Charge Voltage" else "快充电压",
                        value = formatVoltageDisplay(batteryConfig.fastChargeVoltage),
                        description = if (language == "en") "Target voltage during fast charge" else "快速充电阶段的目标电压",
                        language = language
                    )
                    
                    // 浮充电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Float Voltage" else "浮充电压",
                        value = formatVoltageDisplay(batteryConfig.floatChargeVoltage),
                        description = if (language == "en") "Voltage used during float charging" else "浮充阶段的维持电压，用于保持电池满电状态",
                        language = language
                    )
                    
                    // 恒压时间
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Absorption Time" else "恒压时间",
                        value = "${batteryConfig.absorptionDuration}${if (language == "en") " min" else "分钟"}",
                        description = if (language == "en") "Duration of the absorption stage" else "恒压(吸收)阶段的最大持续时间，超时后转为浮充",
                        language = language
                    )
                    
                    // 快充返回电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Fast Return Voltage" else "快充返回电压",
                        value = formatVoltageDisplay(batteryConfig.fastReturnVoltage),
                        description = if (language == "en") "Voltage threshold to leave float and return to fast charge" else "电池电压低于此值时，从浮充返回快充模式",
                        language = language
                    )
                    
                    // 恒流快充开始电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Bulk Start Voltage" else "恒流快充开始电压",
                        value = formatVoltageDisplay(batteryConfig.bulkChargeStartVoltage),
                        description = if (language == "en") "Battery voltage threshold to start bulk charging" else "恒流快充开始的电压阈值",
                        language = language
                    )
                    
                    // 满电电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "Full Charge Voltage" else "满电电压",
                        value = formatVoltageDisplay(batteryConfig.fullChargeVoltage),
                        description = if (language == "en") "Voltage threshold for a fully charged battery" else "判定电池已充满的电压阈值",
                        language = language
                    )
                    
                    // 过压保护电压
                    BatteryParameterRow(
                        parameterName = if (language == "en") "OVP Voltage" else "过压保护电压",
                        value = formatVoltageDisplay(batteryConfig.overVoltageProtection),
                        description = if (language == "en") "Over-voltage protection threshold" else "充电过压保护阈值，防止过充损坏电池",
                        language = language
                    )

                    // 涓流切换阈值（可编辑）
                    InlineEditableCurrentRow(
                        title = StringResources.getString("prechargeThresholdCurrent", language),
                        description = StringResources.getString("prechargeThresholdCurrentHint", language),
                        currentValue = batteryConfig.prechargeThresholdCurrent,
                        onValueChange = { v ->
                            onConfigChange(batteryConfig.copy(prechargeThresholdCurrent = v.coerceIn(0.05f, 10.0f)))
                        },
                        language = language
                    )

                    // 最大充电电流（可选不限制）
                    InlineEditableCurrentRow(
                        title = StringResources.getString("maxChargeCurrent", language),
                        description = StringResources.getString("maxChargeCurrentHint", language),
                        currentValue = batteryConfig.maxChargeCurrent,
                        onValueChange = { v ->
                            onConfigChange(batteryConfig.copy(maxChargeCurrent = v.coerceIn(0f, 60.0f)))
                        },
                        showUnlimitedDropdown = true,
                        unlimitedLabel = if (language == "en") "No Limit" else "不限制",
                        language = language,
                    )
                }
        }
    }
}
