/*
 * Builds a Compose debug screen for a solar controller reached over BLE, plus helpers that turn
 * raw device debug replies into display text. DebugPage collects the connection, auto-sync,
 * controller data, live device data and PWM scan flows from two view models, then stacks one card
 * per debug function in a scrolling list. The cards share a common shell (DebugCard) and
 * label/value rows (DebugInfoRow). formatAdc5Result and formatCalXy10Result parse comma-separated
 * key=value replies and fall back to the raw text on error prefixes or parse failures.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.PwmScanSample

/**
 * Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the screen's
 * lifecycle is below STARTED and recomposition follows every new emission; onDismiss is only wired
 * to the top bar's navigation icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugPage(
    bluetoothViewModel: BluetoothViewModel,
    solarViewModel: SolarControllerViewModel,
    language: String,
    onDismiss: () -> Unit
) {
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val autoSyncTimeOnConnect by bluetoothViewModel.autoSyncTimeOnConnect.collectAsStateWithLifecycle()
    val controllerData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    val bluetoothData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    val pwmScanState by bluetoothViewModel.pwmScanState.collectAsStateWithLifecycle()

    // Local text state survives recomposition but not leaving the screen; it starts at "100" until
    // the device reports fixed mode as enabled.
    var fixedPwmInput by remember { mutableStateOf("100") }
    // Mirror the device's fixed PWM value into the input while fixed mode is on
    LaunchedEffect(bluetoothData.fixedPwmEnabled, bluetoothData.fixedPwmValue) {
        // The effect re-runs whenever either key changes, but it only overwrites the input while
        // fixed mode is on. With fixed mode off, whatever the user typed is kept. Example:
        // enabled=true, value=80 sets the input to "80".
        if (bluetoothData.fixedPwmEnabled) {
            fixedPwmInput = bluetoothData.fixedPwmValue.toString()
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        color = Color(0xFFF5F5F5)
    ) {
        Column {
            TopAppBar(
                title = { DebugPageTitle(language) },
                navigationIcon = { DebugPageNavIcon(onDismiss) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            )

            // Each card is its own lazy item, so the list composes them in this fixed order and
            // only as they scroll into view; spacedBy puts 16dp between them.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    DebugConnectionItem(language, connectionState, bluetoothViewModel, autoSyncTimeOnConnect)
                }
                item {
                    DebugDeviceDataItem(language, controllerData, bluetoothData)
                }
                item {
                    DebugPwmScanItem(bluetoothViewModel, connectionState, pwmScanState)
                }
                item {
                    // Receives the current input text as a plain value; this call passes no setter
                    // for it.
                    DebugFixedPwmItem(bluetoothData, fixedPwmInput, bluetoothViewModel, connectionState)
                }
                item {
                    DebugCurrentThresholdItem(bluetoothData, language, bluetoothViewModel, connectionState)
                }
                item {
                    DebugFrameLengthTestItem(bluetoothViewModel, language)
                }
                item {
                    DebugAdc5Item(language, bluetoothViewModel)
                }
                item {
                    DebugCalXyItem(language, bluetoothViewModel)
                }
                item {
                    DebugRefreshItem(bluetoothViewModel)
                }
                item {
                    DebugVersionFooter()
                }
            }
        }
    }
}

private fun formatPower(power: Float): String {
    return "".format(power)
}

private fun formatVoltage(voltage: Float): String {
    return "".format(voltage)
}

fun formatAdc5Result(raw: String, language: String): String {
    // Replies starting with "ERR:" are passed through untouched, so the device's error text is
    // shown as-is.
    if (raw.startsWith("ERR:")) return raw
    return try {
        // substringAfter returns the whole string when the "DEBUG_ADC5," prefix is missing, so a
        // reply without it is still parsed as fields.
        val body = raw.substringAfter("DEBUG_ADC5,").trim().trimEnd(*charArrayOf())
        // Each comma-separated item becomes one map entry; associate keeps the last value for a
        // repeated key. Example: "TEMP=25" gives TEMP→"25", and "TEMP" without "=" gives TEMP→"?".
        val sensors = body.split(",").associate { item ->
            val parts = item.split("=")
            val key = parts[0].trim()
            // Only the text between the first and second "=" is kept, so "A=1=2" yields "1".
            val value = parts.getOrNull(1)?.trim() ?: "?"
            key to value
        }
        buildString {
            // Lookups for keys absent from the reply print "?" instead of failing.
            append("${sensors[""] ?: "?"}\n")
            append("${sensors[""] ?: "?" }\n")
            append("${sensors[""] ?: "?"}\n")
            append("${sensors[""] ?: "?"}\n")
            // The last line has no trailing newline. Example: the reply "DEBUG_ADC5,TEMP=25" ends
            // the output with "= 25".
            append("TEMP(\u6e29\u5ea6       PB0 ) = ${sensors["TEMP"] ?: "?"}")
        }
    } catch (e: Exception) {
        // Any exception while parsing shows the raw reply, so the UI never receives a partial
        // result.
        raw
    }
}

fun formatCalXy10Result(raw: String, language: String): String {
    // Same error pass-through as the ADC reply: text starting with "ERR:" is returned unchanged.
    if (raw.startsWith("ERR:")) return raw
    return try {
        val body = raw.substringAfter("").trim().trimEnd(*charArrayOf())
        // Parsing follows the ADC helper: trimmed key=value pairs split on commas, with "?" for a
        // missing value and the last duplicate winning.
        val fields = body.split(",").associate { item ->
            val parts = item.split("=")
            val key = parts[0].trim()
            val value = parts.getOrNull(1)?.trim() ?: "?"
            key to value
        }

        // Local lookup that turns a missing key into "?", keeping each output line the same shape
        // whether or not the device sent that field.
        fun get(key: String): String {
            return (fields[key] ?: "?")
        }

        buildString {
            // Output alternates header lines with pairs of coordinate lines, and only the final
            // pair omits the trailing newline.
            append("\n")
            append("${get("")}, ${get("")})\n")
            append("${get("")}, ${get("")})\n")
            append("\n")
            append("${get("")}, ${get("")})\n")
            append("${get("")}, ${get("")})\n")
            append("\n")
            append("${get("")}, ${get("")})\n")
            append("${get("")}, ${get("")})\n")
            append("\n")
            append("${get("")}, ${get("")})\n")
            append("${get("")}, ${get("")})\n")
            append("\n")
            append("${get("")}, ${get("")})\n")
            append(
                "${get("")}, ${get("")})"
            )
        }
    } catch (e: Exception) {
        // Falls back to the raw reply on any parsing exception.
        raw
    }
}

@Composable
fun DebugCard(
    title: String,
    icon: ImageVector,
    iconColor: Color,
    content: @Composable () -> Unit
) {
    // Shared white card shell: an icon-and-title header row followed by whatever content the
    // caller supplies.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon sits on a 32dp rounded square filled with its own tint at 10% alpha, so
                // each card's accent color comes from a single iconColor argument.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(iconColor.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = iconColor
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
            }
            
            // Caller content is laid out below the header inside the same padded Column.
            content()
        }
    }
}

@Composable
fun DebugInfoRow(
    label: String,
    value: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The label takes weight 1f, so it fills the space left after the value's natural width;
        // long labels wrap rather than pushing the value off the row.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.Gray,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun PwmScanSampleRow(sample: PwmScanSample) {
    // Light grey card for one PWM scan sample, with two monospaced text lines so values line up
    // across rows.
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF8F9FA))
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            // First line combines the sample's PWM step with its battery and solar power, each run
            // through formatPower.
            Text(
                text = "" + sample.pwm + "" +
                    formatPower(sample.batteryPower) + "" +
                    formatPower(sample.solarPower),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace
            )
            // Second line carries battery and solar voltage in gray as secondary detail.
            Text(
                text = "" +
                    formatVoltage(sample.batteryVoltage) + "" +
                    formatVoltage(sample.solarVoltage),
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = Color.Gray
            )
        }
    }
}
