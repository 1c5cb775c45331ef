/*
 * Draws the three sections of the info page, each inside the shared InfoSectionCard shell. Device
 * data arrives as snapshots (BluetoothSolarData, SystemTimeData and the log list) and is turned
 * into display text here. Protocol codes are mapped to localized labels, and unknown codes fall
 * back to the raw value or an "unknown" string. Commands leave either as raw text lines through
 * onSendCommand or through dedicated callbacks. The sections hold no state of their own, and the
 * caller owns whether the PWM dialog is open.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.atoms.InfoRow
import com.example.ble_demo.ui.components.localizedLoadStatusText
import com.example.ble_demo.ui.util.TimeUtils
import java.util.TimeZone

/** 信息页的白色圆角卡片：标题行（右侧可放操作）+ 内容。 */
@Composable
private fun InfoSectionCard(
    title: String,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The title has weight 1f, which pushes the actions slot to the right end of the row.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                actions()
            }
            // content runs in the Column's scope, so its rows stack with 4dp between them.
            content()
        }
    }
}

/**
 * 系统状态：充电阶段、充电开关、保护状态、负载状态、温度、均衡状态和 PWM 占空比。
 * 刷新按钮发送 $QUERY,REALTIME；点击 PWM 行打开 PWM 详情对话框（由 showPwmFreqDialog 控制）。
 */
@Composable
fun SystemStatusSection(
    bluetoothData: BluetoothSolarData,
    language: String,
    onSendCommand: (String) -> Unit,
    showPwmFreqDialog: Boolean,
    onShowPwmFreqDialogChange: (Boolean) -> Unit
) {
    val en = language == "en"
    // Codes are matched after uppercase(), so "bulk" and "BULK" map the same. Any other code is
    // shown exactly as received.
    val stageText = when (bluetoothData.chargeState.uppercase()) {
        "PRECHARGE" -> if (en) "Pre-charge" else "预充"
        "BULK" -> if (en) "Bulk" else "恒流"
        "ABSORPTION" -> if (en) "Absorption" else "恒压"
        "FLOAT" -> if (en) "Float" else "浮充"
        "EQUALIZATION" -> if (en) "Equalization" else "均衡"
        "PROTECTION" -> if (en) "Protection" else "保护"
        "IDLE" -> StringResources.getString("idleStatus", language)
        else -> bluetoothData.chargeState
    }
    // A blank status or "NONE" in any letter case shows the localized "none"; anything else is
    // shown raw.
    val protectionText = bluetoothData.protectionStatus.let {
        if (it.isBlank() || it.equals("NONE", true)) StringResources.getString("none", language) else it
    }
    // Unlike the charge stage, this match is case-sensitive. Anything other than RUNNING or
    // PAUSED, blank included, shows as idle.
    val equalizationText = when (bluetoothData.equalizationState) {
        "RUNNING" -> StringResources.getString("equalizationRunning", language)
        "PAUSED" -> StringResources.getString("equalizationPaused", language)
        else -> StringResources.getString("idleStatus", language)
    }
    val statusTitle = if (en) "System Status" else "系统状态"
    // The refresh action sends a raw command line. The backslash makes the dollar sign literal,
    // since without it Kotlin would read $QUERY as a string template.
    InfoSectionCard(
        title = statusTitle,
        actions = {
            IconButton(onClick = { onSendCommand("\$QUERY,REALTIME") }) {
                Icon(Icons.Default.Refresh, contentDescription = StringResources.getString("refresh", language))
            }
        }
    ) {
        InfoRow(if (en) "Charge Stage" else "充电阶段", stageText)
        InfoRow(if (en) "Charging" else "充电开关",
            StringResources.getString(if (bluetoothData.chargeEnabled) "yes" else "no", language))
        InfoRow(if (en) "Protection" else "保护状态", protectionText)
        InfoRow(StringResources.getString("loadStatus", language), localizedLoadStatusText(bluetoothData.loadStatus, language))
        InfoRow(StringResources.getString("internalTempShort", language), "%.1f°C".format(bluetoothData.temperature))
        InfoRow(StringResources.getString("equalization", language), equalizationText)
        // The whole PWM row is clickable and only reports true upward. The dialog appears once the
        // caller passes showPwmFreqDialog back as true.
        Row(modifier = Modifier.fillMaxWidth().clickable { onShowPwmFreqDialogChange(true) }) {
            InfoRow(StringResources.getString("pwmDutyCycle", language), "${bluetoothData.mpptPwmValue}%")
        }
    }

    // Dismissing the dialog and pressing confirm both report false; neither sends anything to the
    // device.
    if (showPwmFreqDialog) {
        AlertDialog(
            onDismissRequest = { onShowPwmFreqDialogChange(false) },
            title = { Text("PWM") },
            text = {
                Column {
                    InfoRow(StringResources.getString("pwmDutyCycle", language), "${bluetoothData.mpptPwmValue}%")
                    InfoRow(StringResources.getString("mpptLastPwm", language), "${bluetoothData.mpptLastPwm}%")
                    // The fixed PWM value is shown only when fixedPwmEnabled is true; otherwise
                    // the row reads the localized "no".
                    InfoRow(
                        if (en) "Fixed PWM" else "固定PWM",
                        if (bluetoothData.fixedPwmEnabled) "${bluetoothData.fixedPwmValue}%"
                        else StringResources.getString("no", language)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { onShowPwmFreqDialogChange(false) }) {
                    Text(StringResources.getString("confirm", language))
                }
            }
        )
    }
}

/**
 * 系统时间：设备时间、时区与同步状态。给出 onSendCommand 时显示"读取设备时间"($GETDATETIME)
 * 与"同步手机时间"($SETTIME,TS=<epoch 秒>,TZ=<偏移分钟>) 按钮。
 */
@Composable
fun SystemTimeSettings(
    systemTime: SystemTimeData,
    bluetoothData: BluetoothSolarData,
    onSendCommand: ((String) -> Unit)? = null,
    language: String
) {
    val en = language == "en"
    val unknown = StringResources.getString("unknownState", language)
    // A currentTime of zero or below counts as not read yet and shows the unknown text.
    val deviceTimeText = if (systemTime.currentTime > 0) TimeUtils.formatLocal(systemTime.currentTime) else unknown
    // The zone falls back in order: SystemTimeData's zone, then the realtime data's zone, then
    // unknown. ifBlank also treats whitespace-only text as blank.
    val zoneText = systemTime.timeZone.ifBlank { bluetoothData.timeZone }.ifBlank { unknown }
    // Matched exactly; any other status, including an empty one, shows as unknown.
    val syncText = when (bluetoothData.timeSyncStatus) {
        "SYNCED" -> if (en) "Synced" else "已同步"
        "NOT_SYNCED" -> if (en) "Not synced" else "未同步"
        else -> unknown
    }
    InfoSectionCard(title = StringResources.getString("timeManagement", language)) {
        InfoRow(if (en) "Device Time" else "设备时间", deviceTimeText)
        InfoRow(if (en) "Time Zone" else "时区", zoneText)
        InfoRow(if (en) "Sync Status" else "同步状态", syncText)
        // With no onSendCommand given, the card is read-only and has no buttons.
        if (onSendCommand != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedButton(onClick = { onSendCommand("\$GETDATETIME") }, modifier = Modifier.weight(1f)) {
                    Text(StringResources.getString("readDeviceTime", language), fontSize = 12.sp, maxLines = 1)
                }
                // TS is epoch seconds and TZ is the offset in minutes, including daylight saving
                // at this instant. A phone at UTC+8 sends TZ=480, and one at UTC-3:30 sends -210,
                // because the integer division truncates toward zero.
                OutlinedButton(
                    onClick = {
                        val now = System.currentTimeMillis()
                        val offsetMinutes = TimeZone.getDefault().getOffset(now) / 60_000
                        onSendCommand("\$SETTIME,TS=${now / 1000},TZ=$offsetMinutes")
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(StringResources.getString("syncPhoneTime", language), fontSize = 12.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * 设备日志：条数、读取（onRefreshLogs）与清空（onClearLogs）按钮，以及逐条日志卡片（最新在前）。
 */
@Composable
fun LogsSection(
    logEvents: List<LogEvent>,
    statistics: StatisticsData,
    language: String,
    onClearLogs: () -> Unit,
    onRefreshLogs: () -> Unit
) {
    val en = language == "en"
    // When the device reports a total, the title shows loaded/total, e.g. "20/57". A total of 0
    // shows only the loaded count.
    val countText = if (statistics.totalLogCount > 0) "${logEvents.size}/${statistics.totalLogCount}" else "${logEvents.size}"
    InfoSectionCard(
        title = (if (en) "Event Logs" else "设备日志") + " ($countText)",
        actions = {
            TextButton(onClick = onRefreshLogs) { with(ReadLogsButtonContent(language)) { invoke() } }
            TextButton(onClick = onClearLogs) { with(ClearLogsButtonContent(language)) { invoke() } }
        }
    ) {
        // For an empty list the placeholder shows and the loop below draws nothing.
        if (logEvents.isEmpty()) {
            Text(
                text = if (en) "No logs" else "暂无日志",
                color = Color.Gray,
                fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }
        // Events are drawn in the list's order, since nothing sorts them here. Every card is
        // composed inside the section's Column, not lazily, so the whole list is composed at once.
        logEvents.forEach { event ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF7F9FC))
            ) {
                // The message and value are passed separately, alongside the event itself.
                with(LogEventCardContent(event.message, event.value, event, language)) { invoke() }
            }
        }
    }
}
