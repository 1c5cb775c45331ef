/*
 * Draws the load-control settings panel for a solar controller from a `BluetoothSolarData`
 * snapshot plus the caller's battery and load settings. `Content` stacks, top to bottom, a status
 * card, an on/off button, the protection parameters, a mode picker and a section that depends on
 * the chosen mode. Device commands leave only through `onSendCommand`, and setting edits leave
 * only through `onLoadDataChange` as modified copies of `loadData`. `selectedMode` and
 * `showTimingDialog` are caller-owned `MutableState` objects, so writes made here are seen by the
 * caller and trigger recomposition of whatever reads them.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.BluetoothManager
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.SystemVoltage

/**
 * 负载控制设置页内容；负载开关命令通过 onSendCommand 发出，组件内不直接访问 BLE。
 */
internal class LoadControlSettingsContent(
    private val data: BluetoothSolarData,
    private val onSendCommand: (String) -> Unit,
    private val batteryData: BatteryData,
    private val loadData: LoadData,
    private val onLoadDataChange: (LoadData) -> Unit,
    private val language: String,
    private val effectiveVoltageForDefaults: SystemVoltage,
    private val availableLoadModes: List<LoadMode>,
    private val selectedMode: MutableState<LoadMode>,
    private val showTimingDialog: MutableState<Boolean>
) {

    /**
     * Reads every value from the constructor fields on each composition, so new device readings
     * only appear when the caller builds this object again with fresh data.
     */
    @Composable
    fun Content() {
        // One outer column holds all sections, 12dp apart; the mode-specific block at the end sits
        // in the same column.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // ========== 负载状态显示 ==========
        val loadStatus = data.loadStatus
        // A null value means no active protection, and the red protection line in the card is then
        // left out.
        val loadProtectionError = data.loadProtectionError
        
        // The card tint and the status text colour both come from `getLoadStatusColor` for the
        // same status, so the background is that colour at 10% opacity behind text in the full
        // colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    BluetoothManager.getLoadStatusColor(loadStatus).copy(alpha = 0.1f),
                    RoundedCornerShape(12.dp)
                )
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left column holds the localized title, the status, an optional description and
            // an optional protection name.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 负载状态标题
                Text(
                    text = StringResources.getString("loadStatus", language),
                    fontSize = 14.sp,
                    color = androidx.compose.ui.graphics.Color(0xFF666666)
                )
                Text(
                    text = localizedLoadStatusText(loadStatus, language),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = BluetoothManager.getLoadStatusColor(loadStatus)
                )
                // 负载运行状态详细描述
                val statusDescription = localizedLoadStatusDescription(loadStatus, language)
                // When the lookup returns an empty string, the Text is skipped so the card does
                // not reserve an empty line.
                if (statusDescription.isNotEmpty()) {
                    Text(
                        text = statusDescription,
                        fontSize = 12.sp,
                        color = androidx.compose.ui.graphics.Color(0xFF666666),
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // 负载保护信息（如果有）
                if (loadProtectionError != null) {
                    // Shown in a fixed red whatever the status colour is, and cut to two lines
                    // with an ellipsis.
                    Text(
                        text = localizedLoadProtectionName(loadProtectionError, language),
                        fontSize = 12.sp,
                        color = androidx.compose.ui.graphics.Color(0xFFD32F2F),
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            
            // The right column shows live current to two decimals, so 1.234 becomes "1.23A".
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // 负载电流与功率显示
                Text(
                    text = "${"%.2f".format(data.loadCurrent)}A",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = androidx.compose.ui.graphics.Color(0xFF333333)
                )
                // Power is shown to one decimal, so 12.36 becomes "12.4W".
                Text(
                    text = "${"%.1f".format(data.loadPower)}W",
                    fontSize = 14.sp,
                    color = androidx.compose.ui.graphics.Color(0xFF666666)
                )
            }
        }
        
        // ========== 负载开关控制 ==========
        val loadIsOn = loadStatus.equals("ON", ignoreCase = true)
        // The button toggles on the reported status: "ON" in any case ("on" included) sends
        // "LOAD_OFF" and turns red. Any other status, including an unknown one, sends "LOAD_ON"
        // and turns green. Clicking does not change `loadStatus`, so the button only flips after
        // new data reports the changed state.
        Button(
            onClick = {
                val command = if (loadIsOn) "LOAD_OFF" else "LOAD_ON"
                onSendCommand(command)
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = if (loadIsOn) androidx.compose.ui.graphics.Color(0xFFE53E3E) else androidx.compose.ui.graphics.Color(0xFF4CAF50)
            ),
            modifier = Modifier.fillMaxWidth()
        ) {
            // The label follows the same `loadIsOn` test as the command, so the text always names
            // the action the click will send.
            Text(
                text = if (loadIsOn) {
                    StringResources.getString("turnOffLoad", language)
                } else {
                    StringResources.getString("turnOnLoad", language)
                }
            )
        }
        HorizontalDivider(
            color = androidx.compose.ui.graphics.Color(0xFFE0E0E0)
        )
        
        // Gets the same callbacks as this panel, and `effectiveVoltageForDefaults` as its nominal
        // system voltage, so edits made there go out through the same channels.
        ProtectionParametersSection(
            batteryData = batteryData,
            loadData = loadData,
            onLoadDataChange = onLoadDataChange,
            onSendCommand = onSendCommand,
            language = language,
            nominalSystemVoltage = effectiveVoltageForDefaults
        )

        HorizontalDivider(
            color = androidx.compose.ui.graphics.Color(0xFFE0E0E0)
        )
        
        // ========== 负载模式选择 ==========
        Text(
            text = StringResources.getString("loadWorkMode", language),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = androidx.compose.ui.graphics.Color(0xFF333333)
        )
        
        // Only modes in `availableLoadModes` get a row. If the list is empty, no rows appear, but
        // the detail section below still follows `selectedMode`.
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            availableLoadModes.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The shared state is written first so the radio and the detail
                            // section switch at once. Then a copy of `loadData` with only `mode`
                            // changed is reported. No device command is sent from here.
                            selectedMode.value = mode
                            onLoadDataChange(loadData.copy(mode = mode))
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Selection compares against `selectedMode`, not `loadData.mode`, and
                    // `onClick` repeats the row's action, so tapping the radio or the row has the
                    // same effect.
                    RadioButton(
                        selected = selectedMode.value == mode,
                        onClick = {
                            selectedMode.value = mode
                            onLoadDataChange(loadData.copy(mode = mode))
                        },
                        colors = RadioButtonDefaults.colors(
                            selectedColor = androidx.compose.ui.graphics.Color(0xFF1976D2)
                        )
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 模式名称
                        val modeName = when (mode) {
                            // Any language value other than exactly "en" falls back to Chinese.
                            // This `when` covers all three `LoadMode` constants, so adding a new
                            // constant stops it compiling until a name is added.
                            LoadMode.MANUAL -> if (language == "en") "Manual Mode" else "手动模式"
                            LoadMode.AUTO -> if (language == "en") "Auto Mode" else "自动模式"
                            LoadMode.SEGMENT_TIMER -> if (language == "en") "Timer Mode" else "定时模式"
                        }
                        Text(
                            text = modeName,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = androidx.compose.ui.graphics.Color(0xFF333333)
                        )
                        // 模式描述
                        val modeDescription = when (mode) {
                            // Descriptions use the same "en"-or-Chinese rule as the names and are
                            // cut to two lines with an ellipsis.
                            LoadMode.MANUAL -> if (language == "en") "Full manual control" else "完全手动控制"
                            LoadMode.AUTO -> if (language == "en") "Automatic control by battery voltage" else "根据电池电压自动控制"
                            LoadMode.SEGMENT_TIMER -> if (language == "en") "Control by time segment" else "按时间段控制"
                        }
                        Text(
                            text = modeDescription,
                            fontSize = 12.sp,
                            color = androidx.compose.ui.graphics.Color(0xFF666666),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
        
        // 根据模式显示不同的配置选项
        when (selectedMode.value) {
            // Auto mode gets its own parameter section, built with the same data, callbacks and
            // nominal voltage as the protection section.
            LoadMode.AUTO -> {
                AutoModeParametersSection(
                    batteryData = batteryData,
                    loadData = loadData,
                    onLoadDataChange = onLoadDataChange,
                    onSendCommand = onSendCommand,
                    language = language,
                    nominalSystemVoltage = effectiveVoltageForDefaults
                )
            }
            LoadMode.SEGMENT_TIMER -> {
                // 定时模式配置
                val timerSegments = loadData.timerSegments
                // This block only shows the segments from `loadData`. Tapping sets
                // `showTimingDialog` to true, and the dialog is drawn by whichever code reads that
                // shared state.
                TimerConfigurationDisplay(
                    timerSegments = timerSegments,
                    onTimingClick = { showTimingDialog.value = true },
                    language = language
                )
            }
            // Manual mode adds nothing below the picker, and loads are switched only through the
            // on/off button above.
            LoadMode.MANUAL -> {
                // 手动模式无需额外配置
            }
        }
        }
    }
}
