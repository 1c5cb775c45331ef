/*
 * Lays out a panel that compares current load settings with recommended ones after the battery
 * type changes from old to new. Each compared value goes through ParameterComparisonRow as a
 * label, a current value and a recommended value. The system voltage is shown once, not compared.
 * The auto-mode section appears only when showAutoModeComparison is true. Labels come from
 * StringResources or from inline checks that choose English only when language equals "en" and
 * Chinese otherwise.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.LoadData

/**
 * 负载参数同步对比内容
 */
class LoadParamSyncComparisonContent(
    private val language: String,
    private val oldBatteryType: BatteryType,
    private val newBatteryType: BatteryType,
    private val voltageDisplay: String,
    private val currentLoadData: LoadData,
    private val recommendedLoadData: LoadData,
    private val showAutoModeComparison: Boolean
) : @Composable (ColumnScope) -> Unit {
    
    /**
     * Every value comes from constructor fields, so a given instance always renders the same
     * content.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // All three dividers share this value, giving 2 dp above and below each one, so changing
        // it moves every section gap together.
        val dividerVerticalPadding = 2f
        // The column has 12 dp inner padding and puts 6 dp between every child, dividers included.
        // Each divider therefore sits 8 dp from its neighbours: 6 dp of spacing plus 2 dp of
        // padding.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // 电池类型对比
            ParameterComparisonRow(
                label = if (language == "en") "Battery Type" else "电池类型",
                currentValue = getBatteryTypeName(language, oldBatteryType),
                recommendedValue = getBatteryTypeName(language, newBatteryType)
            )
            
            // 分隔线
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = dividerVerticalPadding.dp),
                color = Color(0xFFFFE0B2)
            )
            
            // 系统电压
            val systemVoltageText = StringResources.getString("systemVoltage", language) + ": " + voltageDisplay
            // voltageDisplay is appended exactly as given after the localized label and ": ". For
            // example, "12V" gives "<label>: 12V".
            Text(
                text = systemVoltageText,
                color = Color(0xFF757575),
                fontSize = 11.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
            )
            
            // 分隔线
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = dividerVerticalPadding.dp),
                color = Color(0xFFFFE0B2)
            )
            
            // 负载保护参数对比标题
            Text(
                text = StringResources.getString("loadProtectionComparison", language),
                color = Color(0xFF666666),
                fontSize = 11.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )
            
            // 保护参数对比
                ParameterComparisonRow(
                    label = if (language == "en") "Low Disconnect" else "低压断开",
                    currentValue = String.format("%.1fV", currentLoadData.protectionLowVoltage),
                    recommendedValue = String.format("%.1fV", recommendedLoadData.protectionLowVoltage)
                )
            
                // Voltage rows use "%.1fV" with the default locale, so values are rounded to one
                // decimal. For example, 10.0 shows as "10.0V" and 10.56 as "10.6V".
                ParameterComparisonRow(
                    label = if (language == "en") "Low Recover" else "低压恢复",
                    currentValue = String.format("%.1fV", currentLoadData.protectionLowReturn),
                    recommendedValue = String.format("%.1fV", recommendedLoadData.protectionLowReturn)
                )
            
                // The ultra-low standby threshold uses the same one-decimal volt format as the
                // rows above.
                ParameterComparisonRow(
                    label = if (language == "en") "ULV Standby" else "超低压待机",
                    currentValue = String.format("%.1fV", currentLoadData.protectionUltraLowStandby),
                    recommendedValue = String.format("%.1fV", recommendedLoadData.protectionUltraLowStandby)
                )
            
            // Current uses the same one-decimal pattern with an A suffix. For example, 20.0
            // becomes "20.0A".
            ParameterComparisonRow(
                label = if (language == "en") "Overcurrent" else "过流保护",
                currentValue = String.format("%.1fA", currentLoadData.protectionOvercurrent),
                recommendedValue = String.format("%.1fA", recommendedLoadData.protectionOvercurrent)
            )
            
            // The overheat value is inserted as it is, without rounding, and gets a °C suffix.
            ParameterComparisonRow(
                label = if (language == "en") "Overheat" else "过热保护",
                currentValue = "${currentLoadData.protectionOverheat}°C",
                recommendedValue = "${recommendedLoadData.protectionOverheat}°C"
            )
            
            // 自动模式对比
            if (showAutoModeComparison) {
                // 分隔线
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = dividerVerticalPadding.dp),
                    color = Color(0xFFFFE0B2)
                )
                
                // 自动模式参数对比标题
                Text(
                    text = StringResources.getString("loadAutoModeComparison", language),
                    color = Color(0xFF666666),
                    fontSize = 11.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
                
                // These rows take their labels from StringResources, unlike the protection rows,
                // which use inline English or Chinese labels.
                ParameterComparisonRow(
                    label = StringResources.getString("autoOnVoltageLabel", language),
                    currentValue = String.format("%.1fV", currentLoadData.autoOnVoltage),
                    recommendedValue = String.format("%.1fV", recommendedLoadData.autoOnVoltage)
                )
                
                // The auto-off voltage uses the same one-decimal volt format as the auto-on row.
                ParameterComparisonRow(
                    label = StringResources.getString("autoOffVoltageLabel", language),
                    currentValue = String.format("%.1fV", currentLoadData.autoOffVoltage),
                    recommendedValue = String.format("%.1fV", recommendedLoadData.autoOffVoltage)
                )
                
                // The delay is shown without formatting and with an ms suffix. For example, 500
                // becomes "500ms".
                ParameterComparisonRow(
                    label = StringResources.getString("autoVoltageDelayLabel", language),
                    currentValue = "${currentLoadData.autoVoltageDelay}ms",
                    recommendedValue = "${recommendedLoadData.autoVoltageDelay}ms"
                )
            }
        }
    }
}
