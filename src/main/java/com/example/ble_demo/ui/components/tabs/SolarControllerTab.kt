/*
 * Renders the controller tab as one scrolling column of cards, fed by a single solarData snapshot
 * and an onSendCommand callback. The latest-data card formats the snapshot into monospaced lines.
 * The load card sends LOAD_ON or LOAD_OFF. The query, battery and time cards receive the same
 * language, callback and isConnected flag, so one connection state enables or disables every
 * button. Nothing is stored here: each recomposition with a new snapshot or language redraws the
 * text, and the RowScope label functions below pick a query button caption by language.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ui.components.StringResources

/**
 * The debugger's controller tab: the latest values the device reported, the query buttons, load
 * on/off, battery type and version, and the time commands. Every button needs a connection.
 */
@Composable
fun SolarControllerTab(
    isConnected: Boolean,
    onSendCommand: (String) -> Unit,
    solarData: BluetoothSolarData = BluetoothSolarData(),
    language: String = "zh"
) {
    // Any language other than exactly "en" falls back to the Chinese texts, including unknown
    // codes such as "fr".
    val en = language == "en"
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = if (en) "Latest data" else "最新数据",
                        modifier = Modifier.padding(bottom = 8.dp),
                        fontWeight = FontWeight.Bold
                    )
                    // Each line is built with String.format under the default locale, so decimals
                    // may show a comma in some locales. %.2f rounds to two places and %% prints a
                    // literal percent sign. For example, voltage 12.6, current 3.456 and SOC 85
                    // give "Battery: 12.60 V  3.46 A  85%  " followed by chargeState. %d needs an
                    // integral batterySoc, or format throws.
                    val lines = listOf(
                        (if (en) "Battery" else "电池") + ": %.2f V  %.2f A  %d%%  %s".format(
                            solarData.batteryVoltage, solarData.chargeCurrent, solarData.batterySoc, solarData.chargeState
                        ),
                        (if (en) "Solar" else "光伏") + ": %.2f V  %.2f A  %.1f W".format(
                            solarData.solarVoltage, solarData.solarCurrent, solarData.solarPower
                        ),
                        (if (en) "Load" else "负载") + ": ${solarData.loadStatus}  %.2f V  %.2f A  %.1f W".format(
                            solarData.loadVoltage, solarData.loadCurrent, solarData.loadPower
                        ),
                        (if (en) "Temperature" else "温度") + ": %.1f °C".format(solarData.temperature),
                        "MPPT: ${solarData.mpptStatus}  PWM ${solarData.mpptPwmValue}%",
                        (if (en) "Device" else "设备") + ": ${solarData.productModel}  SW ${solarData.softwareVersion}"
                    )
                    // One Text per line in a fixed-width font keeps the two-space gaps and the
                    // digits lined up from line to line.
                    lines.forEach {
                        Text(text = it, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                    }
                }
            }
        }
        // The query card gets the same language, callback and connection flag as the rest of the
        // tab, so its buttons follow the same isConnected state.
        item { QueryCommandsCard(language, onSendCommand, isConnected) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = StringResources.getString("loadStatus", language) + ": " + solarData.loadStatus,
                        modifier = Modifier.padding(bottom = 12.dp),
                        fontWeight = FontWeight.Bold
                    )
                    // Both buttons take weight 1f, so they split the row width equally with 8dp
                    // between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Sends the literal command key LOAD_ON. The load status shown above
                        // changes only when a later snapshot arrives in solarData, not when the
                        // button is pressed.
                        Button(
                            onClick = { onSendCommand("LOAD_ON") },
                            modifier = Modifier.weight(1f),
                            enabled = isConnected,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                        ) { TurnOnLoadLabel(language) }
                        // The theme's error color marks the off action. Like the on button, it is
                        // disabled while isConnected is false.
                        Button(
                            onClick = { onSendCommand("LOAD_OFF") },
                            modifier = Modifier.weight(1f),
                            enabled = isConnected,
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                        ) { TurnOffLoadLabel(language) }
                    }
                }
            }
        }
        item { BatteryTypeAndSystemFunctionsCards(language, onSendCommand, isConnected) }
        // A new TimeManagementCard is built on every composition of this item, which is how its
        // fixed language and isConnected values stay current. It is then invoked with this
        // LazyItemScope.
        item { TimeManagementCard(language, onSendCommand, isConnected)(this) }
    }
}

/**
 * These RowScope labels only choose between the English and the Chinese caption. They need a Row
 * or Button content scope to be called.
 */
@Composable
fun RowScope.QueryRealtimeLabel(language: String) {
    Text(if (language == "en") "Realtime" else "实时数据")
}

@Composable
fun RowScope.QueryBatteryLabel(language: String) {
    Text(if (language == "en") "Battery Config" else "电池参数")
}

@Composable
fun RowScope.QueryPowerLabel(language: String) {
    Text(if (language == "en") "Energy" else "能量统计")
}

@Composable
fun RowScope.QueryStatusLabel(language: String) {
    Text(if (language == "en") "MPPT Status" else "MPPT状态")
}
