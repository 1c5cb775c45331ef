/*
 * Builds the battery section of the solar controller screen from one BluetoothSolarData snapshot,
 * along with the drawing, labelling and control helpers it uses. BatteryCircularDisplay works out
 * whether charging is blocked and keeps the charging/discharging/idle decision in remembered
 * state. That decision is handed to monitorBatteryFlow whenever current, blocking or charge stage
 * changes, and it then drives the status colour, status text and BatteryIcon. The stage indicator
 * gets the reported charge stage, or "IDLE" when charging is blocked. EqualizationControlButton
 * stands apart: it shows only for LEAD_ACID_BATTERY_TYPES, asks for confirmation before starting
 * and stops at once.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ui.theme.batteryNormal
import com.example.ble_demo.ui.theme.chargingColor

import kotlin.math.abs

// 铅酸类电池类型集合（0/1/3/5/6）。
// 只对这几种显示均衡充电控制按钮，其他电池类型完全隐藏按钮。
internal val LEAD_ACID_BATTERY_TYPES = setOf(0, 1, 3, 5, 6)

/**
 * 电池圆形显示组件
 * 自绘电池图标，采用圆角渐变背景
 */
@Composable
fun BatteryCircularDisplay(
    bluetoothData: BluetoothSolarData,
    language: String
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The card container is transparent so that the gradient Box inside supplies the visible
        // background, clipped to the same 36dp corner radius as the card shape.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .heightIn(min = 240.dp),
            shape = RoundedCornerShape(36.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.Transparent
            )
        ) {
            // 充放电数据
            val batteryCurrentA = bluetoothData.chargeCurrent
            // Current and power keep their sign here, but the labels below print only their
            // absolute values, so direction shows only through status colour and text.
            val batteryPowerW = bluetoothData.chargePower
            
            // 充电被关闭或处于充电保护时视为充电受阻
            val isChargeBlocked = !(bluetoothData.chargeEnabled &&
                !bluetoothData.protectionStatus.contains("CHG", true))

            // The stage is upper-cased first, so a reported "float" or "Bulk" still matches the
            // set on the next line.
            val stageUpper = bluetoothData.chargeState.uppercase()
            // inMppt is not a key of the LaunchedEffect below, but it comes only from chargeState,
            // which is a key, so any change to it restarts the effect too.
            val inMppt = stageUpper in setOf("BULK", "ABSORPTION", "FLOAT", "EQUALIZATION", "PROTECTION", "PRECHARGE")

            // Both holders are remembered, so they survive recomposition and carry the previous
            // decision and timestamp into the next run of monitorBatteryFlow, which receives them
            // as output holders.
            val flowState = remember { mutableStateOf(BatteryFlowState.IDLE) }
            val lastChargingMs = remember { mutableLongStateOf(0L) }

            // 电流、充电受阻状态或充电阶段变化时，重新判定充放电状态
            LaunchedEffect(batteryCurrentA, isChargeBlocked, bluetoothData.chargeState) {
                // The 0.05 A threshold and 1500 ms hysteresis are passed through as given; how
                // they are applied is decided inside monitorBatteryFlow. A key change cancels the
                // running effect before a new one starts.
                monitorBatteryFlow(
                    currentA = batteryCurrentA,
                    chargeEpsilonA = 0.05f,
                    isChargeBlocked = isChargeBlocked,
                    isInMpptMode = inMppt,
                    hysteresisMs = 1500L,
                    flowStateOut = flowState,
                    lastChargingTrueMsOut = lastChargingMs
                )
            }

            // flowState is read during composition, so a new value written to it by the effect
            // recomposes this card. When neither flag is true the status falls to idle.
            val isCharging = flowState.value == BatteryFlowState.CHARGING
            val isDischarging = flowState.value == BatteryFlowState.DISCHARGING
            
            // 状态颜色：橙色=放电，其余为绿色
            val statusColor = if (isDischarging) Color(0xFFFF9800) else Color(0xFF4CAF50)
            // Overheat protection is detected either from the load status string or from the load
            // protection error enum; either one is enough.
            val isOverheatProtection = bluetoothData.loadStatus == "PROTECTED_OVHT" || 
                                      bluetoothData.loadProtectionError == LoadProtectionType.OVERHEAT
            val isOverheatRecovering = bluetoothData.loadStatus == "RECOVERING_OVHT"

            // A null result means no third line is drawn under the temperature in the status row.
            val overheatStatusText = when {
                isOverheatProtection -> StringResources.getString("systemOverheatProtection", language)
                isOverheatRecovering -> StringResources.getString("systemTempRecovering", language)
                else -> null
            }

            // The order decides: protection beats recovering, and both beat the plain threshold.
            // For example, a 50 °C reading while "RECOVERING_OVHT" gets the recovering colour, not
            // the hot colour.
            val temperatureColor = when {
                isOverheatProtection -> Color(0xFFD32F2F)
                isOverheatRecovering -> Color(0xFF1976D2)
                // The comparison is strict, so exactly 45.0 °C still uses the default colour.
                bluetoothData.temperature > 45 -> Color(0xFFFF9800)
                else -> Color(0xFF424242)
            }
            
            // 背景渐变色（上蓝 → 下白）
            val backgroundGradient = Brush.verticalGradient(
                colors = listOf(
                    Color(0xFF9ED6FF), // 上方蓝色
                    Color(0xFFFDFEFF)  // 下方白色
                )
            )
            
            // fillMaxSize together with the card's 240dp minimum height lets the gradient cover
            // the whole card even when the content is shorter.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(36.dp))
                    .background(backgroundGradient)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 电压（横排）
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = StringResources.getString("voltage", language),
                            fontSize = 22.sp,
                            color = Color(0xFF616161),
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // The two-decimal format uses the default locale, so 13.6 prints as
                        // "13.60V", and some locales print a decimal comma.
                        Text(
                            text = "%.2f".format(bluetoothData.batteryVoltage) + "V",
                            fontSize = 34.sp,
                            color = Color(0xFF1976D2),
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                    }
                    
                    // 电池状态行（图标 + 状态 + SOC百分比）
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // The caller's 40x20dp size comes first in the modifier chain, so
                        // BatteryIcon's own 48x24dp default cannot enlarge it.
                        BatteryIcon(
                            voltage = bluetoothData.batteryVoltage,
                            isCharging = isCharging,
                            soc = bluetoothData.batterySoc,
                            modifier = Modifier.size(40.dp, 20.dp)
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        // 充放电状态文字（不换行、过长就省略号）
                        // 使用充电/放电/空闲三态状态
                        val chargingStatusText = if (isCharging) {
                            StringResources.getString("chargingStatus", language)
                        } else if (isDischarging) {
                            StringResources.getString("dischargingStatus", language)
                        } else {
                            StringResources.getString("idleStatus", language)
                        }
                        // A single non-wrapping line with an ellipsis keeps a long translated
                        // status from pushing the SOC percentage onto another line.
                        Text(
                            text = chargingStatusText,
                            fontSize = 14.sp,
                            color = statusColor,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // SOC is printed as received; only the icon clamps it to 0..100, so a
                        // reported 120 reads "120%" here while the icon shows full.
                        Text(
                            text = "${bluetoothData.batterySoc}%",
                            fontSize = 20.sp,
                            color = statusColor,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                        )
                    }
                    
                    Spacer(modifier = Modifier.height(2.dp))
                    
                    // 电流 和 功率
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 电流
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The sign is dropped: a discharge current of -3.2 A prints "3.20A",
                            // with the orange status colour marking the direction.
                            Text(
                                text = "%.2f".format(abs(batteryCurrentA)) + "A",
                                fontSize = 20.sp,
                                color = statusColor,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = StringResources.getString("current", language),
                                fontSize = 12.sp,
                                color = Color(0xFF757575)
                            )
                        }
                        
                        // 功率
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Power uses one decimal where current uses two, so -45.67 W prints
                            // "45.7W".
                            Text(
                                text = "%.1f".format(abs(batteryPowerW)) + "W",
                                fontSize = 20.sp,
                                color = statusColor,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = StringResources.getString("power", language),
                                fontSize = 12.sp,
                                color = Color(0xFF757575)
                            )
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // 电池状态、温度与类型（三列）
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // 电池状态
                        StatusItem(
                            label = StringResources.getString("statusShort", language),
                            value = getBatteryStatusTextFromString(bluetoothData.batteryStatus, language),
                            valueColor = getBatteryStatusColorFromString(bluetoothData.batteryStatus)
                        )
                        
                        // 温度（单行显示）
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Label and value are each limited to one line so the middle column
                            // stays the same height as its StatusItem neighbours.
                            Text(
                                text = StringResources.getString("internalTempShort", language),
                                fontSize = 14.sp,
                                color = Color.Gray,
                                maxLines = 1
                            )
                            Text(
                                text = "%.1f".format(bluetoothData.temperature) + "°C",
                                fontSize = 14.sp,
                                color = temperatureColor,
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                                maxLines = 1
                            )
                            // This line appears only in the overheat or recovering states and uses
                            // the same colour as the temperature value.
                            overheatStatusText?.let {
                                Text(
                                    text = it,
                                    fontSize = 11.sp,
                                    color = temperatureColor,
                                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            }
                        }
                        
                        // 电池类型
                        StatusItem(
                            label = StringResources.getString("type", language),
                            value = getBatteryTypeShortName(bluetoothData.batteryType, language)
                        )
                    }

                    // The stage indicator that follows gets "IDLE" whenever charging is blocked,
                    // so every stage turns grey even if the controller still reports, for example,
                    // "BULK".
                    Spacer(modifier = Modifier.height(4.dp))

                    // 充电阶段指示器
                    ChargingStageProgressIndicator(
                        currentStage = if (isChargeBlocked) "IDLE" else bluetoothData.chargeState,
                        language = language
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // 底部装饰
                    BatteryCardBottomDecoration()
                }
            }
        }
    }
}

/**
 * 电池卡片底部装饰图形
 * 一条横线与三个圆点
 */
@Composable
fun BatteryCardBottomDecoration() {
    val decorationColor = Color(0xFF4CAF50)

    // The 60dp horizontal padding narrows the drawing area, so the line and dot positions below
    // are fractions of the inset width, not of the full card.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(20.dp)
            .padding(horizontal = 60.dp)
    ) {
        val height = size.height
        // Everything is drawn on the vertical centre line of the 20dp-high canvas.
        val centerY = height / 2
        
        // 横线
        drawLine(
            color = decorationColor,
            start = Offset(0f, centerY),
            end = Offset(size.width, centerY),
            strokeWidth = 3.dp.toPx()
        )
        
        // 三个圆点
        val pointSize = 5.dp.toPx()
        
        // 左点
        drawCircle(
            color = decorationColor,
            radius = pointSize,
            center = Offset(size.width * 0.25f, centerY)
        )
        
        // 中间点（稍大）
        drawCircle(
            color = decorationColor,
            radius = pointSize * 1.3f,
            center = Offset(size.width * 0.5f, centerY)
        )
        
        // 右点
        drawCircle(
            color = decorationColor,
            radius = pointSize,
            center = Offset(size.width * 0.75f, centerY)
        )
    }
}

/**
 * 电池图标
 */
@Composable
fun BatteryIcon(
    voltage: Float,
    isCharging: Boolean,
    soc: Int? = null,
    modifier: Modifier = Modifier
) {
    // With no size from the caller the icon is 48x24dp; a size set earlier in the caller's
    // modifier takes precedence.
    Canvas(modifier = modifier.size(48.dp, 24.dp)) {
        drawBatteryIcon(voltage, isCharging, soc)
    }
}

/**
 * 绘制电池图标
 */
fun DrawScope.drawBatteryIcon(voltage: Float, isCharging: Boolean, soc: Int? = null) {
    // The body fills 80% of the width and 60% of the height and is centred. On a 40x20 canvas that
    // is a 32x12 body spanning x = 4..36, leaving room for the terminal on the right.
    val batteryWidth = size.width * 0.8f
    val batteryHeight = size.height * 0.6f
    val centerX = size.width / 2
    val centerY = size.height / 2
    
    // 电池外框
    drawRoundRect(
        color = batteryNormal,
        topLeft = Offset(centerX - batteryWidth / 2, centerY - batteryHeight / 2),
        size = Size(batteryWidth, batteryHeight),
        cornerRadius = CornerRadius(4.dp.toPx())
    )
    
    // 电池正极
    val positiveWidth = size.width * 0.05f
    // The terminal sits just past the body's right edge, is 5% of canvas width wide and 40% of
    // body height tall, and is centred vertically.
    val positiveHeight = batteryHeight * 0.4f
    drawRoundRect(
        color = batteryNormal,
        topLeft = Offset(centerX + batteryWidth / 2, centerY - positiveHeight / 2),
        size = Size(positiveWidth, positiveHeight),
        cornerRadius = CornerRadius(2.dp.toPx())
    )
    
    // 电池电量填充
    // 优先使用 SOC（0-100），缺失时按电压映射（10.0V-14.4V → 0-100%）
    val socPercent = soc?.coerceIn(0, 100)
    // SOC takes priority; voltage is used only when soc is null. SOC 150 clamps to 100, and 12.2 V
    // maps to (12.2 - 10.0) / 4.4 = 0.5.
    val percentage = if (socPercent != null) {
        (socPercent / 100f)
    } else {
        val minV = 10.0f
        val maxV = 14.4f
        ((voltage - minV) / (maxV - minV)).coerceIn(0f, 1f)
    }
    // The fill is capped at 90% of body width, and with the 5% left inset this leaves a 5% gap on
    // the right. On a 32px body at 50% the fill is 32 × 0.5 × 0.9 = 14.4px.
    val fillWidth = batteryWidth * percentage * 0.9f
    
    // At 0% (SOC 0, or voltage at or below 10.0 V) nothing is drawn, so no zero-width rectangle is
    // painted.
    if (fillWidth > 0) {
        // The fill is inset 5% from the body's left edge and 10% from its top, and is 80% of the
        // body's height tall.
        drawRoundRect(
            color = chargingColor,
            topLeft = Offset(centerX - batteryWidth / 2 + batteryWidth * 0.05f, 
                            centerY - batteryHeight / 2 + batteryHeight * 0.1f),
            size = Size(fillWidth, batteryHeight * 0.8f),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
    }
}

/**
 * 获取电池类型短名称
 */
fun getBatteryTypeShortName(batteryType: Int, language: String): String {
    // Any language other than "zh" gets the English name. Codes outside 0..8, including negatives,
    // fall to "Unknown".
    return when (batteryType) {
        0 -> if (language == "zh") "密封铅酸" else "Sealed"              // Sealed Lead Acid
        1 -> if (language == "zh") "胶体" else "Gel"                     // Gel Lead Acid
        2 -> if (language == "zh") "锂电池" else "Lithium"               // Lithium Battery
        3 -> if (language == "zh") "液体电池" else "Flooded"             // Flooded Lead Acid
        4 -> if (language == "zh") "磷酸铁锂" else "LiFePO4"              // LiFePO4 Battery
        5 -> if (language == "zh") "自定义" else "Custom"                // Custom Battery
        6 -> if (language == "zh") "AGM" else "AGM"                      // AGM Lead Acid
        7 -> if (language == "zh") "钠离子" else "Sodium-ion"             // Sodium-ion Battery
        8 -> if (language == "zh") "磷酸锰铁锂" else "LMFP"              // LMFP Battery
        else -> if (language == "zh") "未知" else "Unknown"
    }
}

/**
 * 充电阶段进度指示器组件
 * 显示各阶段圆点与箭头，已到达的阶段高亮显示
 */
@Composable
fun ChargingStageProgressIndicator(
    currentStage: String,
    language: String
) {
    // Both maps hold the same five keys, so the getValue calls below always find their entry.
    val stages = if (language == "zh") {
        mapOf(
            "PRECHARGE" to "预充",
            "BULK" to "恒流",
            "ABSORPTION" to "恒压",
            "FLOAT" to "浮充",
            "EQUALIZATION" to "均衡"
        )
    } else {
        mapOf(
            "PRECHARGE" to "Pre",
            "BULK" to "Bulk",
            "ABSORPTION" to "Abs",
            "FLOAT" to "Float",
            "EQUALIZATION" to "Eq"
        )
    }
    
    // This list fixes the display order from precharge to equalization; a stage's position here
    // decides which dots and arrows light up.
    val stageList = listOf(
        "PRECHARGE" to stages.getValue("PRECHARGE"),
        "BULK" to stages.getValue("BULK"),
        "ABSORPTION" to stages.getValue("ABSORPTION"),
        "FLOAT" to stages.getValue("FLOAT"),
        "EQUALIZATION" to stages.getValue("EQUALIZATION")
    )
    
    // The comparison is on the upper-cased stage. A stage not in the list, such as "PROTECTION" or
    // "IDLE", gives -1.
    val currentIndex = stageList.indexOfFirst { it.first == currentStage.uppercase() }
    val finalIndex = if (currentStage.uppercase() == "IDLE") -1 else currentIndex
    
    val activeColor = Color(0xFF66BB6A)
    val inactiveColor = Color(0xFFBDBDBD)
    // RoundedCornerShape(50) is a percentage, so the 8dp square dot becomes a circle.
    val backgroundShape = RoundedCornerShape(50)
    
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each stage label has weight 1 and shares the width equally; the arrows between labels
        // take only their own text width.
        stageList.forEachIndexed { index, (stageKey, stageName) ->
            val isActive = finalIndex >= 0 && index <= finalIndex
            val stageColor = if (isActive) activeColor else inactiveColor
            
            // 阶段标签
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 圆点指示器
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(color = stageColor, shape = backgroundShape)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Clip with no wrapping keeps each label on one line; long names are cut at the
                // weighted width, not ellipsised.
                Text(
                    text = stageName,
                    fontSize = 12.sp,
                    color = stageColor,
                    fontWeight = if (finalIndex >= 0 && index == finalIndex) 
                        androidx.compose.ui.text.font.FontWeight.Bold 
                    else 
                        androidx.compose.ui.text.font.FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                    softWrap = false
                )
            }
            
            // 箭头（最后一个阶段不加箭头）
            if (index < stageList.size - 1) {
                // An arrow is lit only when its left stage is before the current one: for
                // finalIndex 2, the arrows after Pre and Bulk are lit and the arrow after Abs is
                // grey.
                val arrowColor = if (finalIndex >= 0 && index < finalIndex) activeColor else inactiveColor
                Text(
                    text = "→",
                    fontSize = 12.sp,
                    color = arrowColor,
                    modifier = Modifier.padding(horizontal = 2.dp)
                )
            }
        }
    }
}

/**
 * 铅酸电池手动均衡充电控制按钮
 * - 仅铅酸类电池显示；其他电池类型完全隐藏。
 * - 点击"启动均衡"先弹出确认对话框，用户确认后才调用 onStart。
 * - 当 equalizationState 处于 RUNNING/PAUSED 时，替换为"停止均衡"按钮。
 */
@Composable
fun EqualizationControlButton(
    bluetoothData: BluetoothSolarData,
    language: String,
    onStart: () -> Unit,
    onStop: () -> Unit
) {
    // Battery types 0, 1, 3, 5 and 6 qualify, so Custom (5) counts as lead-acid here; every other
    // code hides the whole control.
    val isLeadAcid = LEAD_ACID_BATTERY_TYPES.contains(bluetoothData.batteryType)

    // The comparison is exact and case-sensitive, so only "RUNNING" and "PAUSED" switch to the
    // stop view.
    val isActive = bluetoothData.equalizationState == "RUNNING" ||
        bluetoothData.equalizationState == "PAUSED"

    // remember runs before the early return, so the dialog flag keeps its slot even in
    // compositions where nothing is drawn.
    var showConfirmDialog by remember { mutableStateOf(false) }

    if (!isLeadAcid) return

    if (showConfirmDialog) {
        // Both dismissing the dialog and pressing Cancel only close it; onStart runs only from the
        // confirm button, after the flag is cleared.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            title = {
                Text(
                    text = StringResources.getString("equalizationConfirmTitle", language),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(text = StringResources.getString("equalizationConfirmBody", language))
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog = false
                    onStart()
                }) {
                    // The confirm and cancel labels are chosen inline by language, while the title
                    // and body come from StringResources.
                    Text(
                        if (language == "zh") "确认启动" else "Confirm",
                        color = Color(0xFFFF6B00),
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text(
                        if (language == "zh") "取消" else "Cancel",
                        color = Color.Gray
                    )
                }
            }
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // In the running or paused state the start button is replaced, so a second start cannot be
        // requested until the state leaves those values.
        if (isActive) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // "PAUSED" shows the paused text; the only other value reaching this branch,
                // "RUNNING", shows the running text.
                Text(
                    text = if (bluetoothData.equalizationState == "PAUSED")
                        StringResources.getString("equalizationPaused", language)
                    else
                        StringResources.getString("equalizationRunning", language),
                    fontSize = 13.sp,
                    color = Color(0xFF9C27B0),
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(6.dp))
                // Stop calls onStop directly, with no confirmation step, unlike start.
                Button(
                    onClick = onStop,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9C27B0)),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(
                        text = StringResources.getString("stopEqualization", language),
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            // This click only opens the confirmation dialog above; the actual start is deferred to
            // its confirm button.
            OutlinedButton(
                onClick = { showConfirmDialog = true },
                border = BorderStroke(1.dp, Color(0xFF9C27B0)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF9C27B0)),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(
                    text = StringResources.getString("startEqualization", language),
                    fontSize = 14.sp
                )
            }
        }
    }
}
