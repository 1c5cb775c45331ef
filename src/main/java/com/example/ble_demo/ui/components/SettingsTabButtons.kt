/*
 * Draws the two-button bar at the bottom of the settings tabs, with both actions chosen by
 * selectedTabIndex: 0 means battery, 1 means load, and any other index gives generic labels and
 * clicks that do nothing. The read button sends a fixed query through onSendCommand. On tab 0, the
 * write button compares the current battery type and 24 V lithium series with the last written
 * values, which the caller holds. If either changed, it writes battery parameters, stores
 * recommended load defaults, schedules the sync dialog and records the new values. On tab 1, it
 * writes load settings and re-reads them one second later.
 */
package com.example.ble_demo.ui.components

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.ui.theme.BlinkBlue
import com.example.ble_demo.ui.theme.BlinkGreen
import com.example.ble_demo.utils.BatteryConfigPresets
import com.example.ble_demo.utils.LoadParamPresets

/**
 * 设置标签页底部按钮行（读取/写入）
 * 根据 selectedTabIndex 自动切换“电池/负载”相关命令
 */
@Composable
fun SettingsTabButtons(
    onSendCommand: (String) -> Unit,
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    selectedTabIndex: MutableIntState,
    lastWrittenBatterySeries: MutableState<Lithium24VSeries>,
    lastWrittenBatteryType: MutableState<BatteryType>,
    oldBatteryTypeForDialog: MutableState<BatteryType?>,
    recommendedLoadParams: MutableState<LoadData?>,
    showLoadSyncDialog: MutableState<Boolean>
) {
    // Both buttons use weight(1f), so they split the row width equally after the 12 dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only indices 0 and 1 match this when, so on any other tab the click sends nothing.
        Button(
            onClick = {
                when (selectedTabIndex.intValue) {
                    0 -> onSendCommand("\$CFG,GET_BAT")
                    1 -> onSendCommand("\$CFG,GET_LOAD")
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BlinkBlue.copy(alpha = 0.8f)
            )
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = when (selectedTabIndex.intValue) {
                    0 -> "读取电池参数"
                    1 -> "读取负载参数"
                    else -> "读取参数"
                },
                fontSize = 13.sp
            )
        }

        Button(
            onClick = {
                when (selectedTabIndex.intValue) {
                    0 -> {
                        // The voltage for both the series check and the load presets comes from
                        // resolveEffectiveVoltage, fed the configured system voltage, the active
                        // system voltage from the Bluetooth data and the battery voltage.
                        val effectiveVoltage = resolveEffectiveVoltage(
                            controllerData.battery.systemVoltage,
                            bluetoothData.batteryActiveSystemVoltage,
                            controllerData.battery.voltage
                        )
                        // The series only counts at an effective 24 V and for a type that allows
                        // series selection; for example, an unchanged type with a series that
                        // differs from lastWrittenBatterySeries still takes the changed path.
                        val needsSeriesSyncDialog =
                            effectiveVoltage == SystemVoltage.V24 &&
                            BatteryConfigPresets.isLithiumSeriesSelectableFor24V(controllerData.battery.type) &&
                            controllerData.battery.config.lithium24VSeries != lastWrittenBatterySeries.value
                        val batteryChanged =
                            controllerData.battery.type != lastWrittenBatteryType.value ||
                            needsSeriesSyncDialog

                        if (batteryChanged) {
                            // Saved before lastWrittenBatteryType is overwritten below, so the
                            // dialog can still see the previous type.
                            oldBatteryTypeForDialog.value = lastWrittenBatteryType.value
                            log("📋 [参数同步] 检测到电池类型或串数改变，先写入电池参数")

                            // Battery parameters are sent first on both paths; the steps after
                            // this one only run when the type or series changed.
                            sendCustomBatteryParameters(controllerData.battery.config, onSendCommand)

                            val newLoadParams = LoadParamPresets.getAutoDefaults(
                                controllerData.battery.type,
                                effectiveVoltage,
                                controllerData.battery.config.lithium24VSeries
                            )
                            // Copies the current load data and replaces the auto and protection
                            // fields with the presets, but the low-voltage delay is fixed at 5000
                            // ms and the overcurrent delay at 1000 ms whatever the preset holds;
                            // all other load fields keep their current values.
                            val updatedLoadData = controllerData.load.copy(
                                autoVoltageDelay = newLoadParams.autoVoltageDelay,
                                autoOnVoltage = newLoadParams.autoOnVoltage,
                                autoOffVoltage = newLoadParams.autoOffVoltage,
                                protectionLowVoltage = newLoadParams.protectionLowVoltage,
                                protectionLowReturn = newLoadParams.protectionLowReturn,
                                protectionLowDelayMs = 5000,
                                protectionUltraLowStandby = newLoadParams.protectionUltraLowStandby,
                                protectionOvercurrent = newLoadParams.protectionOvercurrent,
                                protectionOvercurrentDelayMs = 1000,
                                protectionOverheat = newLoadParams.protectionOverheat,
                                protectionOverheatRecovery = newLoadParams.protectionOverheatRecovery
                            )
                            // This only fills caller-owned state for the dialog; nothing is sent
                            // to the device for the load here.
                            recommendedLoadParams.value = updatedLoadData

                            // The flag is set 1500 ms after the battery write has been sent,
                            // through the main looper.
                            Handler(Looper.getMainLooper()).postDelayed({
                                showLoadSyncDialog.value = true
                                log("📋 [参数同步] 弹出负载参数同步确认对话框")
                            }, 1500L)

                            // Recorded at once, before the dialog appears, so a second press with
                            // the same type and series takes the plain else path.
                            lastWrittenBatteryType.value = controllerData.battery.type
                            lastWrittenBatterySeries.value = controllerData.battery.config.lithium24VSeries
                        } else {
                            // Unchanged type and series: only the battery parameters are written,
                            // with no recommendation and no dialog.
                            sendCustomBatteryParameters(controllerData.battery.config, onSendCommand)
                        }
                    }
                    1 -> {
                        onSendCommand(generateLoadConfigCommand(controllerData.load))

                        // A GET_LOAD query is sent 1000 ms after the write, so the load parameters
                        // are requested again without a manual read.
                        Handler(Looper.getMainLooper()).postDelayed({
                            onSendCommand("\$CFG,GET_LOAD")
                            log("📋 [自动同步] 负载参数写入完成，自动重新读取参数")
                        }, 1000L)
                    }
                }
            },
            modifier = Modifier
                .weight(1f)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BlinkGreen
            )
        ) {
            Icon(
                imageVector = Icons.Default.Save,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The label follows the same index mapping as the read button.
            Text(
                text = when (selectedTabIndex.intValue) {
                    0 -> "写入电池参数"
                    1 -> "写入负载参数"
                    else -> "写入参数"
                },
                fontSize = 13.sp
            )
        }
    }
}
