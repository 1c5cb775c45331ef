/*
 * Renders a collapsible card of MPPT tracking telemetry. Each tile prefers the live
 * BluetoothSolarData value and, for some fields, falls back to the MpptData model value when the
 * Bluetooth one is "UNKNOWN" or not positive. ProductCapabilities and the Bluetooth type,
 * algorithm and mode strings decide whether the card is labelled as MPPT tracking or as charge
 * control; in charge-control mode the tracking-only values are replaced by "-". The expanded flag
 * is local remembered state that starts collapsed and is toggled by the header button. The body is
 * a three-row grid of MpptDataItem tiles, and two sample builders feed the preview.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Anchor
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.utils.ProductCapabilities

/**
 * MPPT数据展示组件 - 可折叠的MPPT数据卡片
 */
@Composable
fun MpptDataDisplay(
    bluetoothData: BluetoothSolarData,
    mpptData: MpptData, // 保留model层数据作为备用
    productCapabilities: ProductCapabilities, // 产品能力信息
    language: String,
    modifier: Modifier = Modifier
) {
    // 控制器/非MPPT产品：MPPT展示为充电控制
    val isChargeControlDevice = (productCapabilities.model != "UNKNOWN" && !productCapabilities.isMppt) ||
            bluetoothData.mpptAlgorithm.equals("PWM_DIRECT", true) ||
            bluetoothData.mpptType.equals("PWM_DIRECT", true) ||
            bluetoothData.mpptMode.equals("DIRECT", true)
    // The charge-control flag above is true when a known model is not MPPT, when algorithm or type
    // equals "PWM_DIRECT", or when mode equals "DIRECT", all ignoring case. Every label below then
    // switches to its charge-control key for the same language. With the preview data (model
    // "UNKNOWN", algorithm "YES", type "P&O", mode "LOAD_AWARE") the flag is false, so the title
    // comes from "mpptPowerTracking".
    val mpptTitle = if (isChargeControlDevice) StringResources.getString("chargeControlStatus", language) else StringResources.getString("mpptPowerTracking", language)
    val typeLabel = if (isChargeControlDevice) StringResources.getString("controlType", language) else StringResources.getString("mpptType", language)
    val directionLabel = if (isChargeControlDevice) StringResources.getString("controlDirection", language) else StringResources.getString("trackingDirection", language)
    val modeLabel = if (isChargeControlDevice) StringResources.getString("controlMode", language) else StringResources.getString("mpptMode", language)
    val efficiencyLabel = if (isChargeControlDevice) StringResources.getString("controlEfficiency", language) else StringResources.getString("mpptEfficiency", language)
    val algorithmLabel = if (isChargeControlDevice) StringResources.getString("controlAlgorithm", language) else StringResources.getString("mpptAlgorithm", language)
    // In charge-control mode the direction shows the localized "searchInactive" text. Otherwise it
    // uses the Bluetooth direction unless that is "UNKNOWN", in which case it falls back to the
    // model direction.
    val directionValue = if (isChargeControlDevice) StringResources.getString("searchInactive", language) else (bluetoothData.mpptDirection.takeIf { it != "UNKNOWN" } ?: mpptData.direction)
    // A Bluetooth gain of exactly 0 counts as missing, so the model's powerGain is printed as is.
    // Any other value is signed to one decimal; 2.3f gives "+2.3W". "W" is appended on both paths,
    // and String.format uses the default locale, so the decimal separator follows it.
    val powerGainValue = if (isChargeControlDevice) "-" else "${if (bluetoothData.mpptPowerGain == 0f) mpptData.powerGain else String.format("%+.1f", bluetoothData.mpptPowerGain)}W"
    // Only a positive Bluetooth count wins, so a Bluetooth value of 0 falls back to the model
    // count. The stability line below works the same way; in the preview, stability 0 shows the
    // model's stableCount.
    val oscillationValue = if (isChargeControlDevice) "-" else (if (bluetoothData.mpptOscillation > 0) bluetoothData.mpptOscillation else mpptData.oscillationCount).toString()
    val stableValue = if (isChargeControlDevice) "-" else (if (bluetoothData.mpptStability > 0) bluetoothData.mpptStability else mpptData.stableCount).toString()
    // There is no fallback here, so the raw Bluetooth number is shown; 500 gives "500ms".
    val deltaTimeValue = if (isChargeControlDevice) "-" else ("${bluetoothData.mpptDeltaTime}ms")
    // A non-positive value shows "0.0W" rather than a model fallback; 127.6f gives "127.6W". The
    // stable-power line below applies the same rule, so the preview's 0.0f shows "0.0W".
    val lastPowerValue = if (isChargeControlDevice) "-" else ((if (bluetoothData.mpptLastPower > 0f) String.format("%.1f", bluetoothData.mpptLastPower) else "0.0") + "W")
    val stablePowerValue = if (isChargeControlDevice) "-" else ((if (bluetoothData.mpptStablePower > 0f) String.format("%.1f", bluetoothData.mpptStablePower) else "0.0") + "W")

    // 折叠/展开状态
    var expanded by remember { mutableStateOf(false) }

    // expanded is remembered without keys. It survives recomposition but is not saved across
    // configuration changes, and it resets to collapsed whenever the card leaves composition.
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        // The header row is always shown. All tiles sit inside the animated block below, so a
        // collapsed card is only as tall as the header.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
        ) {
            // 标题行（含折叠箭头）
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title text depends on the charge-control flag, while the bolt icon and its
                // colour stay the same in both modes.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(
                        imageVector = Icons.Default.ElectricBolt,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFFFF9800)
                    )
                    Text(
                        text = mpptTitle,
                        color = Color(0xFF212121),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // 折叠按钮
                IconButton(onClick = { expanded = !expanded }, modifier = Modifier.size(32.dp)) {
                    // The arrow icon and its content description swap with expanded. The
                    // descriptions are fixed Chinese strings and are not looked up in
                    // StringResources.
                    Icon(
                        imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                        contentDescription = if (expanded) "折叠" else "展开",
                        tint = Color(0xFF757575)
                    )
                }
            }

            // Enter fades in and grows vertically, and exit fades out and shrinks. Once the exit
            // finishes, the hidden content is removed from composition, so the tiles are not
            // composed while the card is collapsed.
            AnimatedVisibility(visible = expanded, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
            Column(modifier = Modifier) {
            // This spacer lives inside the animated block, so the collapsed card has no extra gap
            // under the header.
            Spacer(modifier = Modifier.height(6.dp))

            // MPPT数据网格布局
                Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 第一行：MPPT状态信息
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every tile gets weight(1f), so the six tiles share the row width equally.
                    // Type has no model fallback: "UNKNOWN" becomes "N/A".
                    MpptDataItem(
                        title = typeLabel,
                        value = bluetoothData.mpptType.takeIf { it != "UNKNOWN" } ?: "N/A",
                        icon = Icons.Default.Category,
                        color = Color(0xFF4CAF50),
                        modifier = Modifier.weight(1f)
                    )

                    // The running status falls back to the model state when Bluetooth reports
                    // "UNKNOWN".
                    MpptDataItem(
                        title = StringResources.getString("runningStatus", language),
                        value = bluetoothData.mpptStatus.takeIf { it != "UNKNOWN" } ?: mpptData.state,
                        icon = Icons.Default.PlayArrow,
                        color = Color(0xFF2196F3),
                        modifier = Modifier.weight(1f)
                    )

                    // Shows the precomputed direction, which is the inactive text in
                    // charge-control mode.
                    MpptDataItem(
                        title = directionLabel,
                        value = directionValue,
                        icon = Icons.AutoMirrored.Filled.TrendingUp,
                        color = Color(0xFFFF5722),
                        modifier = Modifier.weight(1f)
                    )

                    // Mode has no model fallback, so "UNKNOWN" shows "N/A". Mode also feeds the
                    // charge-control flag through "DIRECT".
                    MpptDataItem(
                        title = modeLabel,
                        value = bluetoothData.mpptMode.takeIf { it != "UNKNOWN" } ?: "N/A",
                        icon = Icons.Default.TrackChanges,
                        color = Color(0xFF673AB7),
                        modifier = Modifier.weight(1f)
                    )

                    // A positive Bluetooth efficiency is formatted to one decimal; otherwise the
                    // model efficiency is printed as is. "%" is appended either way, so 95.6f
                    // gives "95.6%".
                    MpptDataItem(
                        title = efficiencyLabel,
                        value = "${if (bluetoothData.mpptEfficiency > 0f) String.format("%.1f", bluetoothData.mpptEfficiency) else mpptData.efficiency}%",
                        icon = Icons.Default.Speed,
                        color = Color(0xFF9C27B0),
                        modifier = Modifier.weight(1f)
                    )

                    // Running state shows "N/A" for "UNKNOWN", with no model fallback.
                    MpptDataItem(
                        title = StringResources.getString("mpptRunning", language),
                        value = bluetoothData.mpptRunning.takeIf { it != "UNKNOWN" } ?: "N/A",
                        icon = Icons.Default.PowerSettingsNew,
                        color = Color(0xFFFF9800),
                        modifier = Modifier.weight(1f)
                    )
                }

                // 第二行：功率相关信息
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Unlike last and stable power, current power is shown even in charge-control
                    // mode and has no model fallback; 125.3f gives "125.3W".
                    MpptDataItem(
                        title = StringResources.getString("mpptCurrentPower", language),
                        value = (if (bluetoothData.mpptCurrentPower > 0f) String.format("%.1f", bluetoothData.mpptCurrentPower) else "0.0") + "W",
                        icon = Icons.Default.FlashOn,
                        color = Color(0xFFFFEB3B),
                        modifier = Modifier.weight(1f)
                    )

                    MpptDataItem(
                        title = StringResources.getString("mpptLastPower", language),
                        value = lastPowerValue,
                        icon = Icons.Default.History,
                        color = Color(0xFF00BCD4),
                        modifier = Modifier.weight(1f)
                    )

                    MpptDataItem(
                        title = StringResources.getString("mpptStablePower", language),
                        value = stablePowerValue,
                        icon = Icons.Default.Anchor,
                        color = Color(0xFF607D8B),
                        modifier = Modifier.weight(1f)
                    )

                    // Shows "-" in charge-control mode, otherwise the signed gain from the top of
                    // the function.
                    MpptDataItem(
                        title = StringResources.getString("powerGain", language),
                        value = powerGainValue,
                        icon = Icons.Default.Bolt,
                        color = Color(0xFF4CAF50),
                        modifier = Modifier.weight(1f)
                    )

                    // The duty cycle is shown in both modes. A positive Bluetooth value wins, else
                    // the model pwmValue is used; 75 gives "75%".
                    MpptDataItem(
                        title = StringResources.getString("pwmDutyCycle", language),
                        value = "${if (bluetoothData.mpptPwmValue > 0) bluetoothData.mpptPwmValue else mpptData.pwmValue}%",
                        icon = Icons.Default.Timeline,
                        color = Color(0xFF9C27B0),
                        modifier = Modifier.weight(1f)
                    )
                }

                // 第三行：PWM和统计信息、算法信息
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The last PWM value is the raw Bluetooth number with no fallback, so 0 shows
                    // "0%"; 73 gives "73%".
                    MpptDataItem(
                        title = StringResources.getString("mpptLastPwm", language),
                        value = bluetoothData.mpptLastPwm.toString() + "%",
                        icon = Icons.Default.Refresh,
                        color = Color(0xFF795548),
                        modifier = Modifier.weight(1f)
                    )
                    
                    // Shows "-" in charge-control mode, otherwise the Bluetooth or model
                    // oscillation count.
                    MpptDataItem(
                        title = StringResources.getString("oscillationCount", language),
                        value = oscillationValue,
                        icon = Icons.Default.Vibration,
                        color = Color(0xFFE91E63),
                        modifier = Modifier.weight(1f)
                    )
                    
                    // Shows "-" in charge-control mode, otherwise the Bluetooth or model stable
                    // count.
                    MpptDataItem(
                        title = StringResources.getString("stableCount", language),
                        value = stableValue,
                        icon = Icons.Default.Timer,
                        color = Color(0xFF3F51B5),
                        modifier = Modifier.weight(1f)
                    )
                    
                    // Shows "-" in charge-control mode, otherwise the raw millisecond value.
                    MpptDataItem(
                        title = StringResources.getString("mpptDeltaTime", language),
                        value = deltaTimeValue,
                        icon = Icons.Default.Schedule,
                        color = Color(0xFF009688),
                        modifier = Modifier.weight(1f)
                    )
                    
                    // The algorithm falls back to the model value on "UNKNOWN". The same Bluetooth
                    // field also drives the charge-control flag through "PWM_DIRECT".
                    MpptDataItem(
                        title = algorithmLabel,
                        value = bluetoothData.mpptAlgorithm.takeIf { it != "UNKNOWN" } ?: mpptData.algorithm,
                        icon = Icons.Default.Psychology,
                        color = Color(0xFFFF5722),
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            }
            }
        }
    }
}

/**
 * MPPT数据项组件
 */
@Composable
private fun MpptDataItem(
    title: String,
    value: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Modifier order matters. Clipping before the background keeps the 8%-alpha tint inside the
    // rounded corners, and padding after the background insets the content within the tinted area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.08f))
            .padding(6.dp),
        contentAlignment = Alignment.TopStart
    ) {
    // The column is pinned top-start in the box and centres its children only relative to its
    // widest child, not to the full tile width.
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = color
        )

        // The title is limited to one line with the default clip overflow, so long localized
        // labels are cut off in narrow tiles.
        Text(
            text = title,
            color = Color(0xFF666666),
                fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )

        // The value is also limited to one line, so long strings such as algorithm names may be
        // clipped in a sixth-width tile.
        Text(
            text = value,
            color = Color(0xFF212121),
                fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        }
    }
}


/**
 * 创建示例蓝牙数据
 */
internal fun createSampleBluetoothData(): BluetoothSolarData {
    // Stability 0 and stable power 0.0f exercise the fallback and "0.0W" paths. Algorithm "YES"
    // and mode "LOAD_AWARE" keep the preview in MPPT labelling.
    return BluetoothSolarData(
        mpptType = "P&O",
        mpptStatus = "RUNNING",
        mpptDirection = "INC",
        mpptOscillation = 3,
        mpptStability = 0,
        mpptEfficiency = 95.6f,
        mpptPowerGain = 2.3f,
        mpptPwmValue = 75,
        mpptMode = "LOAD_AWARE",
        mpptRunning = "SOLAR",
        mpptCurrentPower = 125.3f,
        mpptLastPower = 127.6f,
        mpptStablePower = 0.0f,
        mpptLastPwm = 73,
        mpptDeltaTime = 500,
        mpptAlgorithm = "YES"
    )
}

/**
 * 创建示例Model层MPPT数据
 */
internal fun createSampleMpptData(): MpptData {
    // The arguments are positional, so their order must match the MpptData constructor. Only the
    // preview uses this data.
    return MpptData("扰动观察", "运行中", "增加", 5, 95, 92.3f, 108.5f, 68)
}

/**
 * 预览组件
 */
@Preview(showBackground = true)
@Composable
fun MpptDataDisplayPreview() {
    // MaterialTheme supplies defaults, but the card sets its own colours explicitly, so theme
    // colours barely affect it.
    MaterialTheme {
        // Model "UNKNOWN" disables the capability clause of the charge-control check, so the
        // preview's mode depends only on the Bluetooth strings.
        MpptDataDisplay(
            bluetoothData = createSampleBluetoothData(),
            mpptData = createSampleMpptData(),
            productCapabilities = ProductCapabilities(model = "UNKNOWN", supportsMppt = true),
            language = "zh"
        )
    }
}
