/*
 * Renders the battery capacity test screen from three inputs: a BatteryTestStatus snapshot, live
 * BluetoothSolarData and a list of chart points. User confirmations become text commands passed to
 * an optional onSendCommand callback. CapacityTab stacks four LazyColumn items: the state icon
 * with the phase strip, a card that combines the control segments with the status details, the
 * capacity chart, and bottom padding. Every section compares status.state in upper case against
 * IDLE, DISCHARGING, CHARGING and COMPLETED, so one string drives the icon, the selected segment,
 * the phase strip, the status dot and the hint boxes. The only local state is the pair of dialog
 * flags in ControlButtonsSection, and a test starts or stops only after its dialog is confirmed.
 * Everything else is recomputed from the parameters on each recomposition.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import com.example.ble_demo.ui.theme.appPageBackgroundBrush
import com.example.ble_demo.ui.theme.solarPrimary
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 电池容量测试Tab
 *
 * 主要内容：
 * 1. 测试状态指示
 * 2. 测试控制 - 开始测试（弹出确认对话框）/ 停止测试（弹出详细确认对话框），以及测试状态详情
 * 3. 容量测试曲线图
 */
@Composable
fun CapacityTab(
    bluetoothData: BluetoothSolarData,
    batteryTestDataPoints: List<VoltageCapacityPoint>,
    batteryTestStatus: BatteryTestStatus,
    language: String,
    modifier: Modifier = Modifier,
    onSendCommand: ((String) -> Unit)? = null,
    onClearTestData: (() -> Unit)? = null
) {

    // 使用 LazyColumn 提升长页面滚动性能
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(brush = appPageBackgroundBrush)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 第一部分：测试状态指示
        item {
            // The icon and the phase strip read the same state string but handle an unrecognised
            // value differently. The icon shows a help glyph with the unknownState text, while the
            // strip falls back to highlighting the first phase as if the state were IDLE.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TestStateIndicator(
                    state = batteryTestStatus.state,
                    language = language
                )
                TestProgressIndicator(
                    state = batteryTestStatus.state,
                    language = language
                )
            }
        }

        // 第二部分：测试控制和状态信息（合并为一个卡片）
        item {
            // Both optional callbacks are only forwarded here. When onSendCommand is null, the
            // segments still open their dialogs, but confirming sends nothing and does not call
            // onClearTestData either, because the clear sits inside the onSendCommand let block.
            TestControlAndStatusCard(
                language = language,
                status = batteryTestStatus,
                data = bluetoothData,
                onSendCommand = onSendCommand,
                onClearTestData = onClearTestData
            )
        }

        // 第三部分：容量曲线图
        item {
            // The chart receives the point list unchanged. This screen never edits the list
            // itself; after a confirmed start, it only asks the caller to clear it through
            // onClearTestData.
            CapacityChart(
                dataPoints = batteryTestDataPoints,
                language = language
            )
        }

        // 底部留白
        item {
            // Adds 16dp after the chart on top of the column's own padding, so the last item keeps
            // extra space at the bottom when the list is scrolled to its end.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * 测试控制与状态卡片
 */
@Composable
private fun TestControlAndStatusCard(
    language: String,
    status: BatteryTestStatus,
    data: BluetoothSolarData,
    onSendCommand: ((String) -> Unit)? = null,
    onClearTestData: (() -> Unit)? = null
) {
    // 使用纯色背景，确保白色清晰可见
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Controls sit above the status details in one padded column, and both children
            // receive the same status object. The highlighted segment and the phase text therefore
            // come from the same state value within a single recomposition.
            Column(modifier = Modifier.padding(16.dp)) {
                ControlButtonsSection(
                    language = language,
                    status = status,
                    onSendCommand = onSendCommand,
                    onClearTestData = onClearTestData
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Receives the live Bluetooth data only for the current and target voltage
                // readouts; the statistics grid reads from status alone.
                StatusDetailsSection(
                    language = language,
                    status = status,
                    bluetoothData = data
                )
            }
        }
}

/**
 * 测试控制按钮部分：开始/停止测试及其确认对话框
 */
@Composable
internal fun ControlButtonsSection(
    language: String,
    status: BatteryTestStatus,
    onSendCommand: ((String) -> Unit)?,
    onClearTestData: (() -> Unit)?
) {

    // 确认弹窗状态
    var showStartTestDialog by remember { mutableStateOf(false) }
    // Both flags use remember, not rememberSaveable, so an open dialog is dropped if this item is
    // disposed. That happens when the LazyColumn scrolls the card out of view or the activity is
    // recreated.
    var showStopTestDialog by remember { mutableStateOf(false) }

    Column {
        // 充放电进行中选中“停止”，否则选中“开始”
        val selectedIndex = when (status.state.uppercase()) {
            "DISCHARGING", "CHARGING" -> 1
            else -> 0
        }

        // Worked case: "charging" uppercases to CHARGING, selectedIndex becomes 1 and the stop
        // segment is highlighted; IDLE, COMPLETED or any unknown string gives 0. Selection only
        // affects the display. Each segment's onClick just raises its dialog, so pressing the
        // segment that is already selected still asks for confirmation.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
        ) {
            SegmentedButton(
                selected = selectedIndex == 0,
                onClick = {
                    // 点击时显示确认对话框
                    showStartTestDialog = true
                },
                shape = RoundedCornerShape(topStart = 12.dp, bottomStart = 12.dp),
                icon = {},
                label = { startTestSegmentLabel(language) }
            )
            // Passing an empty icon lambda to both segments replaces the default selected-state
            // icon, so the highlighted background alone marks the choice and both labels keep the
            // same width.
            SegmentedButton(
                selected = selectedIndex == 1,
                onClick = {
                    // 点击时显示确认对话框
                    showStopTestDialog = true
                },
                shape = RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp),
                icon = {},
                label = { stopTestSegmentLabel(language) }
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 测试说明
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFE8F5E9)
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF4CAF50)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The instruction is looked up by key and language on every recomposition, with no
                // values formatted into it, so it reads the same in every test phase.
                Text(
                    text = StringResources.getString("capacityMeasurementInstruction", language),
                    fontSize = 12.sp,
                    color = Color(0xFF2E7D32),
                    lineHeight = 16.sp
                )
            }
        }

        // 开始测试确认对话框
        if (showStartTestDialog) {
            // Confirming a start runs in a fixed order. The flag is cleared, so the dialog closes
            // on the next recomposition. Then, only if onSendCommand exists, onClearTestData runs
            // synchronously in the click handler. Only after that is the coroutine launched, so
            // the clear request always precedes the start command.
            AlertDialog(
                onDismissRequest = { showStartTestDialog = false },
                icon = {
                    Icon(
                        imageVector = Icons.Default.PlayCircleOutline,
                        contentDescription = null
                    )
                },
                title = {
                    Text(
                        text = StringResources.getString("startTestConfirmTitle", language),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Text(
                        text = StringResources.getString("startTestConfirmMessage", language),
                        fontSize = 15.sp,
                        lineHeight = 22.sp
                    )
                },
                confirmButton = {
                    Button(
                        onClick = {
                            showStartTestDialog = false
                            onSendCommand?.let { callback ->
                                // 清除之前的测试数据
                                onClearTestData?.invoke()
                                // 发送开始测试命令
                                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                                    // The backslash keeps the dollar sign literal instead of
                                    // opening a Kotlin string template, so the sent text starts
                                    // with $CAPTEST. The START call and sendStatusQuery run one
                                    // after the other in the same coroutine on the main
                                    // dispatcher. The scope is created fresh for each click and is
                                    // not bound to this composable, so leaving the tab does not
                                    // cancel the launched work.
                                    callback("\$CAPTEST,START")
                                    sendStatusQuery(callback)
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                    ) {
                        startTestConfirmButtonLabel(language)
                    }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = { showStartTestDialog = false },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF757575))
                    ) {
                        cancelButtonLabel(language)
                    }
                }
            )
        }

        // 停止测试确认对话框
        if (showStopTestDialog) {
            // Unlike the start path, confirming a stop does not call onClearTestData. Whatever the
            // caller keeps for status and points is left as it is.
            AlertDialog(
                onDismissRequest = { showStopTestDialog = false },
                icon = {
                    Icon(
                        imageVector = Icons.Default.BatteryAlert,
                        contentDescription = null
                    )
                },
                title = {
                    Text(
                        text = StringResources.getString("stopTestConfirmTitle", language),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                text = {
                    Column {
                        Text(
                            text = StringResources.getString("stopTestConfirmMessage", language),
                            fontSize = 15.sp,
                            lineHeight = 22.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = StringResources.getString("stopTestConfirmSecondary", language),
                            fontSize = 13.sp,
                            color = Color(0xFF757575),
                            lineHeight = 18.sp,
                        )
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            showStopTestDialog = false
                            onSendCommand?.let { callback ->
                                // 立即发送停止命令
                                callback("\$CAPTEST,STOP")
                                // 在协程中再次发送停止命令
                                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                                    // STOP is sent twice. The first call runs synchronously inside
                                    // the click handler. The second comes from a coroutine
                                    // launched on Dispatchers.Main, which is dispatched rather
                                    // than run in place, so it runs only after the handler
                                    // returns. Removing either call changes how many STOP strings
                                    // the callback receives per confirmation.
                                    callback("\$CAPTEST,STOP")
                                }
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                    ) {
                        stopConfirmButtonLabel(language)
                    }
                },
                dismissButton = {
                    OutlinedButton(
                        onClick = { showStopTestDialog = false },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF757575))
                    ) {
                        cancelButtonLabel(language)
                    }
                }
            )
        }
    }
}

/**
 * 状态详情部分：当前状态、阶段提示与统计数据
 */
@Composable
internal fun StatusDetailsSection(
    language: String,
    status: BatteryTestStatus,
    bluetoothData: BluetoothSolarData
) {
    // Layout order from top to bottom: a title row, then the state dot and phase text with the
    // current reading on the right. Below that come at most one phase-specific hint box, an
    // optional no-current warning and finally the two-by-two statistics grid.
    Column {
        // 标题
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Assessment,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = solarPrimary
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = StringResources.getString("testStatus", language),
                fontSize = 18.sp,
                color = Color(0xFF333333),
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // 状态圆点与当前阶段，右侧为充放电电流
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The dot colour and the phase text come from separate when blocks. The text maps both
            // IDLE and any unknown state to notStarted, and the dot uses the same amber for both.
            // The two cases can't be told apart in this row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 圆点指示器
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(
                            when (status.state.uppercase()) {
                                "COMPLETED" -> Color(0xFF66BB6A)
                                "DISCHARGING" -> Color(0xFF4CAF50)  // 放电-绿色
                                "CHARGING" -> Color(0xFF42A5F5)
                                else -> Color(0xFFFFB74D)
                            },
                            shape = RoundedCornerShape(50)
                        )
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = when (status.state.uppercase()) {
                        "IDLE" -> StringResources.getString("notStarted", language)
                        "DISCHARGING" -> StringResources.getString("dischargingPhase", language)
                        "CHARGING" -> StringResources.getString("chargingPhase", language)
                        "COMPLETED" -> StringResources.getString("completedTest", language)
                        else -> StringResources.getString("notStarted", language)
                    },
                    fontSize = 16.sp,
                    color = Color(0xFF666666),
                    fontWeight = FontWeight.Medium
                )
            }

            // 充放电状态附加信息
            when (status.state.uppercase()) {
                "DISCHARGING" -> {
                    // During discharge the absolute value of chargeCurrent is shown, so a reading
                    // of -3.456 displays as 3.46A. String.format uses the device's default locale,
                    // so some locales show a comma as the decimal separator.
                    Text(
                        text = StringResources.getString("dischargingCurrent", language) +
                                ": " + String.format("%.2f", abs(bluetoothData.chargeCurrent)) + "A",
                        fontSize = 14.sp,
                        color = Color(0xFF666666),
                        fontWeight = FontWeight.Medium
                    )
                }
                "CHARGING" -> {
                    // Charging shows chargeCurrent with its sign kept. IDLE, COMPLETED and unknown
                    // states show nothing on the right, because this when has no else branch.
                    Text(
                        text = StringResources.getString("chargingCurrent", language) +
                                ": " + String.format("%.2f", bluetoothData.chargeCurrent) + "A",
                        fontSize = 14.sp,
                        color = Color(0xFF666666),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // 放电阶段显示目标电压信息
        if (status.state.uppercase() == "DISCHARGING") {
            // The discharge target shown is batteryBulkChargeStartVoltage. The V unit is inside
            // the format pattern, so 12.6 renders as 12.60V after the label and a single space.
            Spacer(modifier = Modifier.height(10.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF3E0)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    // 标签+动态值拼接
                    Text(
                        text = "${StringResources.getString("dischargeTargetVoltageBase", language)} ${String.format("%.2fV", bluetoothData.batteryBulkChargeStartVoltage)}",
                        fontSize = 13.sp,
                        color = Color(0xFFE65100),
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = StringResources.getString("dischargeTargetVoltageHint", language),
                        fontSize = 12.sp,
                        color = Color(0xFF6D4C41),
                        lineHeight = 16.sp
                    )
                }
            }
        }

        // 充电阶段显示目标电压信息
        if (status.state.uppercase() == "CHARGING") {
            // The charge target shown is batteryFastChargeVoltage. This box and the discharge and
            // completion boxes are mutually exclusive, because each tests a different value of the
            // same uppercased state.
            Spacer(modifier = Modifier.height(10.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE3F2FD)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    // 标签+动态值拼接
                    Text(
                        text = "${StringResources.getString("chargeTargetVoltageBase", language)} ${String.format("%.2fV", bluetoothData.batteryFastChargeVoltage)}",
                        fontSize = 13.sp,
                        color = Color(0xFF0D47A1),
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = StringResources.getString("chargeTargetVoltageHint", language),
                        fontSize = 12.sp,
                        color = Color(0xFF1E3A5F),
                        lineHeight = 16.sp,
                    )
                }
            }
        }

        // 测试结束提示文本
        if (status.state.uppercase() == "COMPLETED") {
            // Shown only for COMPLETED. Its title and hint are fixed strings by key and carry no
            // measured values; the totals appear in the grid below.
            Spacer(modifier = Modifier.height(10.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFE8F5E9)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(
                        text = StringResources.getString("capacityTestCompletedTitle", language),
                        fontSize = 13.sp,
                        color = Color(0xFF1B5E20),
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = StringResources.getString("capacityTestCompletedHint", language),
                        fontSize = 12.sp,
                        color = Color(0xFF2E7D32),
                        lineHeight = 16.sp
                    )
                }
            }
        }

        // 无电流自动停测提示
        val warnUpper = status.warning.uppercase()
        // The warning check doesn't depend on the state, so the timeout box can appear together
        // with any phase box, COMPLETED included. Matching ignores case because of uppercase();
        // any other warning string shows nothing.
        if (warnUpper == "NO_CURRENT_TIMEOUT") {
            Spacer(modifier = Modifier.height(10.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = Color(0xFFFFF8E1)
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(
                        text = StringResources.getString("capacityTestNoCurrentTimeoutTitle", language),
                        fontSize = 13.sp,
                        color = Color(0xFFF57F17),
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = StringResources.getString("capacityTestNoCurrentTimeoutHint", language),
                        fontSize = 12.sp,
                        color = Color(0xFF7A4B00),
                        lineHeight = 16.sp
                    )
                }
            }
        }

        // Separates the status text blocks from the grid. It is present even when no hint box is
        // shown, so the grid's position depends only on how many boxes appear above it.
        Spacer(modifier = Modifier.height(12.dp))

        // 统计数据展示 - 垂直排列，每行两个卡片
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 第一行：当前阶段容量、累计测量容量
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Modifier.weight(1f) comes from the enclosing RowScope and gives both cards an
                // equal share of the row width. Only the exact value "en" selects the Compact
                // label keys for three of the four cards. Any other value, such as "en-US", gets
                // the full keys; the duration label has one key for all languages.
                StatusCardItem(
                    modifier = Modifier.weight(1f),
                    label = StringResources.getString(
                        if (language == "en") "currentPhaseCapacityCompact" else "currentPhaseCapacity",
                        language
                    ),
                    value = String.format("%.2f", status.currentAh),
                    unit = "Ah"
                )
                StatusCardItem(
                    modifier = Modifier.weight(1f),
                    label = StringResources.getString(
                        if (language == "en") "totalMeasuredCapacityCompact" else "totalMeasuredCapacity",
                        language
                    ),
                    value = String.format("%.2f", status.measuredCapacityAh),
                    unit = "Ah"
                )
            }

            // 第二行：测试时长、数据点数量
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Duration passes an empty unit, so the unit Text renders nothing and only the 2dp
                // spacer follows the value. The value comes from formatDurationHMS.
                StatusCardItem(
                    modifier = Modifier.weight(1f),
                    label = StringResources.getString("duration", language),
                    value = formatDurationHMS(status.durationSec),
                    unit = ""
                )
                // The point count comes from status, not from the size of the chart's list, so the
                // two can differ if the caller keeps them separately.
                StatusCardItem(
                    modifier = Modifier.weight(1f),
                    label = StringResources.getString(
                        if (language == "en") "dataPointCountCompact" else "dataPointCount",
                        language
                    ),
                    value = status.pointCount.toString(),
                    unit = StringResources.getString("unitPiece", language)
                )
            }
        }
    }
}

/**
 * 状态卡片项 - 单卡上下布局（标签上行，数字和单位下行）
 */
@Composable
private fun StatusCardItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    unit: String
) {
    // The width comes entirely from the caller's modifier. In the statistics grid that modifier is
    // weight(1f), so the two cards in a row stay equal whatever their text length.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        color = Color(0xFFF5F5F5),
        border = BorderStroke(1.dp, Color(0xFFE0E0E0))
    ) {
        // The label is capped at two lines with no overflow setting, so longer text is clipped.
        // The value and unit row is centred with bottoms aligned, so the smaller unit sits level
        // with the base of the larger number.
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 标签在上行
            Text(
                text = label,
                fontSize = 12.sp,
                color = Color(0xFF999999),
                maxLines = 2
            )

            Spacer(modifier = Modifier.height(4.dp))

            // 数字和单位在同一行
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = value,
                    fontSize = 20.sp,
                    color = Color(0xFF333333),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.width(2.dp))
                Text(
                    text = unit,
                    fontSize = 14.sp,
                    color = Color(0xFF666666)
                )
            }
        }
    }
}

/**
 * 测试进度指示器 - 显示测试流程的各个阶段
 * 未开始 → 放电 → 充电 → 完成
 */
@Composable
private fun TestProgressIndicator(
    state: String,
    language: String = "zh"
) {
    // 定义测试阶段
    val phases = listOf(
        "IDLE" to StringResources.getString("notStarted", language),
        "DISCHARGING" to StringResources.getString("dischargingPhase", language),
        "CHARGING" to StringResources.getString("chargingPhase", language),
        "COMPLETED" to StringResources.getString("completedTest", language)
    )

    // 确定当前阶段索引，未知状态按第一阶段处理
    val currentIndex = phases.indexOfFirst { it.first == state.uppercase() }.let { if (it < 0) 0 else it }

    // 颜色配置
    val activeColor = Color(0xFF66BB6A)    // 已到达
    val inactiveColor = Color(0xFFBDBDBD)  // 未到达

    // Worked case for CHARGING: currentIndex is 2. Dots and labels 0 to 2 use activeColor, and
    // only label 2 is bold. The arrows after phases 0 and 1 are active (index < 2), while the
    // arrow after phase 2 stays grey. An unknown state falls back to index 0 and lights only the
    // first dot, exactly like a real IDLE.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair is destructured with its state key ignored, since only the position in phases
        // decides whether it counts as reached. Reordering the list changes which phases light up.
        phases.forEachIndexed { index, (_, label) ->
            val bgColor = if (index <= currentIndex) activeColor else inactiveColor

            // 每段作为独立子Row，weight(1f)由内部Row承担
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 圆点
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(bgColor, shape = RoundedCornerShape(50))
                )

                Spacer(modifier = Modifier.width(4.dp))

                // 阶段标签
                Text(
                    text = label,
                    fontSize = 12.sp,
                    color = bgColor,
                    fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 2
                )
            }

            // 连接箭头使用固定边距（不参与 weight 分配）
            if (index < phases.size - 1) {
                // Three arrows are emitted for four phases. They take fixed padding outside the
                // weighted children, so the four phase blocks split the width that remains after
                // the arrows evenly.
                Text(
                    text = "→",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = if (index < currentIndex) activeColor else inactiveColor,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * 测试状态指示器 - 显示当前测试状态的图标
 */
@Composable
private fun TestStateIndicator(
    state: String,
    language: String = "zh"
) {
    // An unrecognised state here is not treated as IDLE; it gets the help icon and the
    // unknownState text. The colours also differ from the status dot in StatusDetailsSection. For
    // example, charging is green here but blue there, and discharging is orange here but green
    // there.
    val (icon, color, label) = when (state.uppercase()) {
        "CHARGING" -> Triple(
            Icons.Default.BatteryChargingFull,
            Color(0xFF4CAF50),
            StringResources.getString("chargingPhase", language)
        )
        "DISCHARGING" -> Triple(
            Icons.Default.BatteryAlert,
            Color(0xFFFF9800),
            StringResources.getString("dischargingPhase", language)
        )
        "COMPLETED" -> Triple(
            Icons.Default.CheckCircle,
            Color(0xFF2196F3),
            StringResources.getString("completedTest", language)
        )
        "IDLE" -> Triple(
            Icons.Default.PlayCircleOutline,
            Color(0xFF9E9E9E),
            StringResources.getString("idleState", language)
        )
        else -> Triple(
            Icons.AutoMirrored.Filled.Help,
            Color(0xFF9E9E9E),
            StringResources.getString("unknownState", language)
        )
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The label doubles as the icon's content description, so accessibility services announce
        // the same phase name that is printed beside it.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(28.dp),
            tint = color
        )
        Text(
            text = label,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * 格式化时长为 HH:MM:SS 格式
 * @param totalSec 总秒数
 * @return HH:MM:SS 格式字符串（如 01:30:00）
 */
private fun formatDurationHMS(totalSec: Int): String {
    // Integer division splits the total. For 5400 seconds that gives 1 hour, 30 minutes and 0
    // seconds, formatted as 01:30:00. Hours don't wrap at 24: 90061 seconds gives 25:01:01, and
    // values above 99 hours simply widen the first field.
    val hours = totalSec / 3600
    val minutes = (totalSec % 3600) / 60
    val seconds = totalSec % 60
    // %02d pads each field to two digits. String.format uses the default locale, which in some
    // locales can render the digits in a non-ASCII script.
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}
