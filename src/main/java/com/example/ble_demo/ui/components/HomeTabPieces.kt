/*
 * Building blocks of the Home tab: labels and colours for the device's battery status codes, a
 * two-column grid of cards for solar, load, USB and capacity test, and two footer links that open
 * explanatory dialogs. The grid only reads BluetoothSolarData and BatteryTestStatus; its one
 * action, the load switch, is handed back through onLoadToggle, so the switch moves only when new
 * device data arrives. Status lookups ignore letter case and fall back to the raw code.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryTestStatus

/** 标签在上、数值在下的小状态项（电池卡片中的"状态""类型"列）。 */
@Composable
fun StatusItem(
    label: String,
    value: String,
    valueColor: Color = Color(0xFF424242)
) {
    // Both lines are single-line, so a long value is cut off rather than wrapping the row.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, fontSize = 14.sp, color = Color.Gray, maxLines = 1)
        Text(text = value, fontSize = 14.sp, color = valueColor, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** 电池状态码（$REALTIME 的 BS=）转显示文字；未识别的状态原样显示。 */
fun getBatteryStatusTextFromString(status: String, language: String): String {
    // Only the exact code "en" gives English; every other language value gets Chinese.
    val en = language == "en"
    // uppercase() makes the match case-insensitive: "ovp" and "OVP" both give "Over Voltage",
    // while an unknown "Foo" is returned as "Foo", in its original case.
    return when (status.uppercase()) {
        "NORMAL" -> if (en) "Normal" else "正常"
        "LOW" -> if (en) "Low" else "电量低"
        "CRITICAL" -> if (en) "Critical" else "电量极低"
        "OVERVOLTAGE", "OVERVOLT", "OVP" -> if (en) "Over Voltage" else "过压"
        "UNDERVOLTAGE", "UNDERVOLT", "UVP" -> if (en) "Under Voltage" else "欠压"
        "DISCONNECT", "DISCONNECTED" -> if (en) "Disconnected" else "未连接"
        "MISMATCH" -> if (en) "Mismatch" else "电压不匹配"
        else -> status
    }
}

/** 电池状态码对应的颜色：正常绿、偏低橙、故障红、断开灰。 */
fun getBatteryStatusColorFromString(status: String): Color = when (status.uppercase()) {
    "NORMAL" -> Color(0xFF4CAF50)
    "LOW" -> Color(0xFFFF9800)
    "CRITICAL", "OVERVOLTAGE", "OVERVOLT", "OVP", "UNDERVOLTAGE", "UNDERVOLT", "UVP", "MISMATCH" -> Color(0xFFD32F2F)
    "DISCONNECT", "DISCONNECTED" -> Color.Gray
    else -> Color(0xFF424242)
}

/**
 * 首页状态卡片网格（两列）：光伏、负载（带开关，调用 onLoadToggle）、USB、容量测试。
 */
@Composable
fun StatusCardsGrid(
    data: BluetoothSolarData,
    batteryTestStatus: BatteryTestStatus,
    language: String,
    onLoadToggle: () -> Unit
) {
    val en = language == "en"
    // Known test states map to string resources, ERROR has inline text, and anything else is shown
    // as the device sent it.
    val testStateText = when (batteryTestStatus.state.uppercase()) {
        "IDLE" -> StringResources.getString("idleState", language)
        "DISCHARGING" -> StringResources.getString("dischargingPhase", language)
        "CHARGING" -> StringResources.getString("chargingPhase", language)
        "COMPLETED" -> StringResources.getString("completedTest", language)
        "ERROR" -> if (en) "Error" else "错误"
        else -> batteryTestStatus.state
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // weight(1f) on both cards of a row gives each half of the width.
            StatusCard(StringResources.getString("solarPanel", language), Modifier.weight(1f)) {
                // String.format here uses the default locale, so the decimal separator follows the
                // phone; 13.5 shows as "13.50" with a dot-decimal locale.
                ValueLine("%.2f".format(data.solarVoltage) + "V", "%.2f".format(data.solarCurrent) + "A")
                // The empty right part keeps the power line in the same two-column layout as the
                // line above.
                ValueLine("%.1f".format(data.solarPower) + "W", "")
            }
            StatusCard(StringResources.getString("load", language), Modifier.weight(1f)) {
                ValueLine("%.2f".format(data.loadVoltage) + "V", "%.2f".format(data.loadCurrent) + "A")
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(localizedLoadStatusText(data.loadStatus, language), fontSize = 12.sp,
                        color = Color(0xFF616161), maxLines = 1, modifier = Modifier.weight(1f))
                    // The new checked value is ignored: the switch only asks for a toggle, and its
                    // position follows data.loadOutputEnabled from the device.
                    Switch(checked = data.loadOutputEnabled, onCheckedChange = { onLoadToggle() })
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            StatusCard("USB", Modifier.weight(1f)) {
                // Any casing of "ON" counts as on; every other value, the empty string included,
                // shows Off.
                val on = data.usbStatus.equals("ON", ignoreCase = true)
                Text(if (on) (if (en) "On" else "开启") else (if (en) "Off" else "关闭"), fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, color = if (on) Color(0xFF4CAF50) else Color.Gray)
            }
            StatusCard(StringResources.getString("capacity", language), Modifier.weight(1f)) {
                Text(testStateText, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                // The capacity is always shown with two decimals, e.g. 12.5 as "12.50Ah".
                Text("%.2f".format(batteryTestStatus.measuredCapacityAh) + "Ah", fontSize = 14.sp,
                    color = Color(0xFF1976D2), fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Shared frame of the grid cards: a grey one-line title above the caller's content.
 */
@Composable
private fun StatusCard(title: String, modifier: Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontSize = 14.sp, color = Color.Gray, maxLines = 1)
            content()
        }
    }
}

/**
 * SpaceBetween pins the two values to opposite edges; an empty right value leaves only the left
 * one.
 */
@Composable
private fun ValueLine(left: String, right: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(left, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1976D2))
        Text(right, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1976D2))
    }
}

/** 首页底部：使用声明与使用指引两个文字链接，点击弹出说明。 */
@Composable
fun DeclarationAndGuidanceLinks(language: String = "zh") {
    // Keeping a single key rather than two flags means only one dialog can be open at a time.
    val en = language == "en"
    // null means no dialog; the text buttons set "declaration" or "guidance" and both dialog exits
    // set it back to null.
    var shown by remember { mutableStateOf<String?>(null) }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        TextButton(onClick = { shown = "declaration" }) {
            Text(if (en) "Declaration" else "使用声明", fontSize = 12.sp)
        }
        TextButton(onClick = { shown = "guidance" }) {
            Text(if (en) "User Guide" else "使用指引", fontSize = 12.sp)
        }
    }
    // Any value other than "declaration" shows the guide text.
    shown?.let { which ->
        val declaration = which == "declaration"
        // Dismissing outside the dialog and pressing confirm both just close it; nothing else
        // changes.
        AlertDialog(
            onDismissRequest = { shown = null },
            title = {
                Text(if (declaration) (if (en) "Declaration" else "使用声明") else (if (en) "User Guide" else "使用指引"))
            },
            text = {
                Text(
                    if (declaration) {
                        if (en) "Readings shown in the app come from the controller and are for reference only. Check the device itself before acting on them."
                        else "应用中显示的数据来自控制器，仅供参考，请以设备实际状态为准。"
                    } else {
                        if (en) "1. Tap the lightning icon to quick-connect, or the Bluetooth icon to choose a device.\n2. Select your battery type in Settings before first use.\n3. Use the load switch on the Home tab to turn the load output on or off."
                        else "1. 点击闪电图标快速连接，或点击蓝牙图标选择设备。\n2. 首次使用前请在设置页选择电池类型。\n3. 在首页通过负载开关开启或关闭负载输出。"
                    }
                )
            },
            confirmButton = {
                TextButton(onClick = { shown = null }) { Text(StringResources.getString("confirm", language)) }
            }
        )
    }
}
