/*
 * Turns a configured system-voltage setting plus a measured voltage into either a display label or
 * an effective SystemVoltage, and provides a label-with-help-icon row whose icon opens a tooltip
 * on tap. In AUTO mode both voltage helpers fall back to the same thresholds: below 18, below 30
 * and below 42 volts map to 12, 24 and 36, and anything higher maps to 48. The preview functions
 * each wrap a matching content composable in MaterialTheme.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.model.SystemVoltage
import kotlinx.coroutines.launch

/**
 * 根据系统电压设置获取实际电压显示文本
 */
fun getActualVoltageText(systemVoltage: SystemVoltage, actualVoltage: Float): String {
    return when (systemVoltage) {
        SystemVoltage.V12 -> "12V"
        SystemVoltage.V24 -> "24V"
        SystemVoltage.V36 -> "36V"
        SystemVoltage.V48 -> "48V"
        SystemVoltage.AUTO -> {
            // 自动检测模式：根据电压范围判断实际电压
            when {
                // The checks run in ascending order, so the first threshold the value is under
                // decides the label. For example, 25.3f fails < 18 and passes < 30, giving "24V
                // (自动识别)". Exactly 18.0f also lands in the 24V band.
                actualVoltage < 18.0f -> "12V (自动识别)"
                actualVoltage < 30.0f -> "24V (自动识别)"
                actualVoltage < 42.0f -> "36V (自动识别)"
                else -> "48V (自动识别)"
            }
        }
    }
}

/**
 * 解析当前有效的系统电压。
 *
 * 固定档位直接返回；自动识别时先看设备上报的当前档位文本，无法识别时再按实际电压范围判断。
 */
fun resolveEffectiveVoltage(
    configSystemVoltage: SystemVoltage,
    activeSystemVoltage: String,
    actualVoltage: Float
): SystemVoltage {
    return when (configSystemVoltage) {
        SystemVoltage.V12 -> SystemVoltage.V12
        SystemVoltage.V24 -> SystemVoltage.V24
        SystemVoltage.V36 -> SystemVoltage.V36
        SystemVoltage.V48 -> SystemVoltage.V48
        SystemVoltage.AUTO -> {
            when {
                // The reported text is matched by substring before the measured voltage is looked
                // at, and the order of the checks sets priority. A text containing both "24" and
                // "12" resolves to V24, because "24" is tested first.
                activeSystemVoltage.contains("48") -> SystemVoltage.V48
                activeSystemVoltage.contains("36") -> SystemVoltage.V36
                activeSystemVoltage.contains("24") -> SystemVoltage.V24
                activeSystemVoltage.contains("12") -> SystemVoltage.V12
                // These thresholds are reached only when the text contains none of the four tags.
                // They match getActualVoltageText, so an empty text with 35f gives V36, consistent
                // with the "36V" label.
                actualVoltage < 18.0f -> SystemVoltage.V12
                actualVoltage < 30.0f -> SystemVoltage.V24
                actualVoltage < 42.0f -> SystemVoltage.V36
                else -> SystemVoltage.V48
            }
        }
    }
}

/**
 * 帮助图标，点击后显示提示气泡
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpTooltipIcon(
    helpText: String,
    language: String = "zh"
) {
    // isPersistent = true keeps the tooltip visible until the user dismisses it, instead of
    // letting it hide after a timeout.
    val tooltipState = rememberTooltipState(isPersistent = true)
    // show() is a suspend function, so the click handler needs a composition-bound scope to launch
    // it in.
    val coroutineScope = rememberCoroutineScope()

    val positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider()

    TooltipBox(
        positionProvider = positionProvider,
        tooltip = {
            RichTooltip(
                colors = TooltipDefaults.richTooltipColors(
                    containerColor = Color(0xFF424242),
                    contentColor = Color.White
                )
            ) {
                Text(text = helpText)
            }
        },
        state = tooltipState
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = StringResources.getString("helpContentDescription", language),
            modifier = Modifier
                .size(14.dp)
                .clickable { coroutineScope.launch { tooltipState.show() } },
            tint = Color(0xFF999999)
        )
    }
}

/**
 * 参数标签 + 独立帮助图标
 */
@Composable
fun ParameterLabelWithHelp(
    text: String,
    helpText: String,
    fontSize: TextUnit = 10.sp,
    language: String = "zh"
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            fontSize = fontSize,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // The same language is passed on so the icon's description matches the label.
        HelpTooltipIcon(helpText, language)
    }
}

/**
 * 设置页 - 电池设置区预览
 */
@Preview
@Composable
fun SettingsTabBatteryPreview() {
    MaterialTheme {
        SettingsTabBatteryPreviewContent()
    }
}

/**
 * 设置页 - 负载设置区预览
 */
@Preview
@Composable
fun SettingsTabLoadPreview() {
    MaterialTheme {
        SettingsTabLoadPreviewContent()
    }
}

/**
 * 设置页完整预览（浅色）
 */
@Preview
@Composable
fun SettingsTabPreview() {
    MaterialTheme {
        SettingsTabPreviewContent()
    }
}

/**
 * 设置页暗黑主题预览
 */
@Preview
@Composable
fun SettingsTabDarkPreview() {
    MaterialTheme {
        SettingsTabDarkPreviewContent()
    }
}

/**
 * 电池设置区预览
 */
@Preview
@Composable
fun BatterySettingsSectionPreview() {
    // Like the other previews, this only supplies a theme, so that the content renders with
    // Material defaults.
    MaterialTheme {
        BatterySettingsSectionPreviewContent()
    }
}
