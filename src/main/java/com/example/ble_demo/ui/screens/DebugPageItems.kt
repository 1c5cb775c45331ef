/*
 * Builds the cards of a debug page as composables on LazyItemScope, each meant to be emitted as
 * one item of a lazy list. Data comes in as plain parameters from the caller, such as the
 * language, the connection state and the latest device snapshots. User actions go out as calls on
 * BluetoothViewModel: setAutoSyncTimeOnConnect, setFixedPwm, clearFixedPwm and testFrameLength.
 * Several items only wrap their arguments with rememberUpdatedState and hand them to other
 * composables, so those composables read the newest value on each recomposition. Controls that
 * send to the device are enabled only while the state is CONNECTED, and any language other than
 * "en" selects the Chinese text.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.BuildConfig
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.ui.components.StringResources

/**
 * Top bar title. The check is an exact match on "en", so any other language code shows the Chinese
 * text.
 */
@Composable
fun DebugPageTitle(language: String) {
    Text(
        text = if (language == "en") "Debug" else "调试",
        color = MaterialTheme.colorScheme.onPrimary
    )
}

/**
 * The back button does nothing but call onDismiss. The AutoMirrored arrow flips by itself in
 * right-to-left layouts.
 */
@Composable
fun DebugPageNavIcon(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onPrimary
        )
    }
}

/**
 * Maps each of the four ConnectionState values to a StringResources key. The when has no else
 * branch, so adding an enum value stops this from compiling until the new value is mapped here.
 */
private fun connectionStateText(state: ConnectionState, language: String): String = when (state) {
    ConnectionState.CONNECTED -> StringResources.getString("connected", language)
    ConnectionState.CONNECTING -> StringResources.getString("connecting", language)
    ConnectionState.DISCONNECTING -> StringResources.getString("disconnecting", language)
    ConnectionState.DISCONNECTED -> StringResources.getString("disconnected", language)
}

/** Connection state and the "sync the phone's time on connect" switch. */
@Composable
fun LazyItemScope.DebugConnectionItem(
    language: String,
    connectionState: ConnectionState,
    bluetoothViewModel: BluetoothViewModel,
    autoSyncTimeOnConnect: Boolean
) {
    DebugCard(
        title = if (language == "en") "Connection" else "连接",
        icon = Icons.Default.Bluetooth,
        iconColor = Color(0xFF2196F3)
    ) {
        // The state row shows the connectionState passed in, so it changes only when the caller
        // recomposes with a new value.
        DebugInfoRow(if (language == "en") "State" else "状态", connectionStateText(connectionState, language))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (language == "en") "Sync phone time on connect" else "连接时同步手机时间",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray,
                modifier = Modifier.weight(1f)
            )
            // The switch is controlled: it shows autoSyncTimeOnConnect and only asks the view
            // model for a change. It flips on screen once the caller passes the new value back in.
            Switch(
                checked = autoSyncTimeOnConnect,
                onCheckedChange = { bluetoothViewModel.setAutoSyncTimeOnConnect(it) }
            )
        }
    }
}

/** What the device last reported: identity and the main readings. */
@Composable
fun LazyItemScope.DebugDeviceDataItem(
    language: String,
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData
) {
    val en = language == "en"
    DebugCard(
        title = if (en) "Device data" else "设备数据",
        icon = Icons.Default.Info,
        iconColor = Color(0xFF607D8B)
    ) {
        // The four identity rows come from controllerData.deviceInfo, and the reading rows come
        // from the separate bluetoothData snapshot.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            DebugInfoRow(if (en) "Model" else "型号", controllerData.deviceInfo.productModel)
            DebugInfoRow(if (en) "Firmware" else "固件版本", controllerData.deviceInfo.softwareVersion)
            DebugInfoRow(if (en) "Hardware" else "硬件版本", controllerData.deviceInfo.hardwareVersion)
            DebugInfoRow("ADC", controllerData.deviceInfo.adcChipVersion)
            // Both numbers are rounded to two decimals, e.g. 13.5 and 2.255 give "13.50 V  2.26
            // A"; the format uses the default locale, so the decimal mark can be a comma.
            DebugInfoRow(if (en) "Battery" else "电池", "%.2f V  %.2f A".format(bluetoothData.batteryVoltage, bluetoothData.chargeCurrent))
            DebugInfoRow(if (en) "Solar" else "光伏", "%.2f V  %.1f W".format(bluetoothData.solarVoltage, bluetoothData.solarPower))
            // The template inserts loadStatus first, then format fills the single %.1f with
            // loadPower, e.g. 12.46 becomes "12.5 W".
            DebugInfoRow(if (en) "Load" else "负载", "${bluetoothData.loadStatus}  %.1f W".format(bluetoothData.loadPower))
            DebugInfoRow(if (en) "Charge state" else "充电状态", bluetoothData.chargeState)
            // mpptPwmValue is printed as received, with a percent sign added and no scaling.
            DebugInfoRow("MPPT PWM", "${bluetoothData.mpptPwmValue}%")
        }
    }
}

/** PWM scan card. */
@Composable
fun LazyItemScope.DebugPwmScanItem(
    bluetoothViewModel: BluetoothViewModel,
    connectionState: ConnectionState,
    pwmScanState: PwmScanState
) {
    // rememberUpdatedState keeps one State object across recompositions and writes each new
    // argument into it. The scan item can therefore hold the State and still read the current
    // connection and scan status.
    val connection = rememberUpdatedState(connectionState)
    val scan = rememberUpdatedState(pwmScanState)
    // DebugPageScanItem's result is invoked here.
    with(DebugPageScanItem(bluetoothViewModel, connection, scan)) { invoke() }
}

/** Fixed PWM: set a duty cycle on the device, or hand control back to it. */
@Composable
fun LazyItemScope.DebugFixedPwmItem(
    bluetoothData: BluetoothSolarData,
    fixedPwmInput: String,
    bluetoothViewModel: BluetoothViewModel,
    connectionState: ConnectionState
) {
    // Follows the page's value (the device's fixed PWM while that mode is on) and keeps edits.
    var input by remember(fixedPwmInput) { mutableStateOf(fixedPwmInput) }
    // Both the set button and the clear button depend on this flag, so nothing is sent unless the
    // device is CONNECTED.
    val connected = connectionState == ConnectionState.CONNECTED
    DebugCard(
        title = "固定 PWM",
        icon = Icons.Default.Speed,
        iconColor = Color(0xFFFF9800)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The status line shows what the device reports in bluetoothData, not the text field,
            // so it changes only after new device data arrives.
            Text(
                text = if (bluetoothData.fixedPwmEnabled) "固定PWM: 开启 ${bluetoothData.fixedPwmValue}%" else "固定PWM: 关闭",
                style = MaterialTheme.typography.bodyMedium
            )
            // The field keeps only digits, at most three, so it can hold 0–999; pasting "12a5%"
            // leaves "125". The 0–100 limit is applied only when the button is pressed.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it.filter { c -> c.isDigit() }.take(3) },
                modifier = Modifier.width(140.dp),
                label = { Text("PWM %") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // An empty field becomes 0 and the value is clamped to 0..100, so "150" sends 100.
                // The field is then rewritten to the clamped value, so it shows exactly what was
                // sent.
                Button(
                    onClick = {
                        val duty = (input.toIntOrNull() ?: 0).coerceIn(0, 100)
                        input = duty.toString()
                        bluetoothViewModel.setFixedPwm(duty)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = connected
                ) { Text("设置") }
                // The clear button sends no value. The status line above changes only when later
                // device data reports fixedPwmEnabled as false.
                OutlinedButton(
                    onClick = { bluetoothViewModel.clearFixedPwm() },
                    modifier = Modifier.weight(1f),
                    enabled = connected
                ) { Text("清除") }
            }
        }
    }
}

/** Current display threshold card. */
@Composable
fun LazyItemScope.DebugCurrentThresholdItem(
    bluetoothData: BluetoothSolarData,
    language: String,
    bluetoothViewModel: BluetoothViewModel,
    connectionState: ConnectionState
) {
    // Both values are wrapped in State objects that are updated in place, so the threshold card
    // reads the latest data and connection without being handed new objects.
    DebugPageThresholdCard(
        rememberUpdatedState(bluetoothData),
        language,
        bluetoothViewModel,
        rememberUpdatedState(connectionState)
    )
}

/** Frame length test: sends a frame of N payload characters and shows what the device received. */
@Composable
fun LazyItemScope.DebugFrameLengthTestItem(bluetoothViewModel: BluetoothViewModel, language: String) {
    val en = language == "en"
    // Unlike the other items, this one collects connectionState from the view model itself.
    // Collection pauses while the lifecycle is below STARTED, the default for
    // collectAsStateWithLifecycle.
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    // The length starts at 200. remember has no keys, so the input and the last result last while
    // the lazy item stays composed and reset if the list disposes it.
    var lengthInput by remember { mutableStateOf("200") }
    var result by remember { mutableStateOf("") }
    DebugCard(
        title = if (en) "Frame length test" else "帧长度测试",
        icon = Icons.Default.Straighten,
        iconColor = Color(0xFF795548)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The field keeps digits only, at most four, so lengths from 0 to 9999 can be
                // entered.
                OutlinedTextField(
                    value = lengthInput,
                    onValueChange = { lengthInput = it.filter { c -> c.isDigit() }.take(4) },
                    modifier = Modifier.width(140.dp),
                    label = { Text(if (en) "Length" else "长度") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // An empty field sends 0. result first shows a pending message, and the callback
                // then overwrites it with the outcome, e.g. "OK #3: sent 200, received 200".
                Button(
                    onClick = {
                        val length = lengthInput.toIntOrNull() ?: 0
                        result = if (en) "Sent $length chars..." else "已发送 $length 字符..."
                        bluetoothViewModel.testFrameLength(length) { ok, sent, received, serial ->
                            result = (if (ok) "OK" else "FAIL") +
                                " #$serial: ${if (en) "sent" else "发送"} $sent, ${if (en) "received" else "接收"} $received"
                        }
                    },
                    enabled = connectionState == ConnectionState.CONNECTED,
                    content = testButtonContent(language)
                )
            }
            // The result line appears only after the first press, since result starts empty.
            if (result.isNotEmpty()) {
                Text(text = result, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** ADC5 raw readings. */
@Composable
fun LazyItemScope.DebugAdc5Item(language: String, bluetoothViewModel: BluetoothViewModel) {
    // Adc5Item(...) yields a function value, which is called here with this LazyItemScope as its
    // argument.
    Adc5Item(language, bluetoothViewModel)(this)
}

/** CALXY10 calibration table. */
@Composable
fun LazyItemScope.DebugCalXyItem(language: String, bluetoothViewModel: BluetoothViewModel) {
    // Passes through to DebugPageCalXyItem, keeping the LazyItemScope receiver.
    DebugPageCalXyItem(language, bluetoothViewModel)
}

@Composable
fun LazyItemScope.DebugRefreshItem(bluetoothViewModel: BluetoothViewModel) {
    // Passes through to DebugPageRefreshItem, keeping the LazyItemScope receiver.
    DebugPageRefreshItem(bluetoothViewModel)
}

/** Footer with the app and protocol versions. */
@Composable
fun LazyItemScope.DebugVersionFooter() {
    // Both values are BuildConfig constants fixed at build time. The protocol version shown is the
    // app's own constant, not one read from the device.
    Text(
        text = "App ${BuildConfig.VERSION_NAME} · Protocol ${BuildConfig.BLE_PROTOCOL_VERSION}",
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Color.Gray,
        fontSize = 12.sp
    )
}

/** Label of the PWM scan button: a spinner while the scan runs. */
@Composable
fun RowScope.PwmScanButtonContent(pwmScanState: State<PwmScanState>) {
    // pwmScanState.value is read during composition, so the label recomposes whenever the State
    // changes. While a scan is running, the spinner, the spacer and the text sit side by side in
    // the button's row.
    if (pwmScanState.value.isRunning) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
        Text("扫描中...")
    } else {
        Text("开始 PWM 扫描")
    }
}

/** Result of a finished PWM scan. */
@Composable
fun ColumnScope.DebugPageBestPwmContent(pwmScanState: State<PwmScanState>) {
    // A null bestPwm prints "-%". mppPower and mppLoad are rounded to one decimal, e.g. 48.26
    // becomes "48.3 W".
    val state = pwmScanState.value
    Column(modifier = Modifier.padding(12.dp)) {
        Text(
            text = "最佳 PWM: ${state.bestPwm ?: "-"}%",
            style = MaterialTheme.typography.bodyLarge,
            fontFamily = FontFamily.Monospace
        )
        Text(
            text = "MPP: %.1f W (负载 %.1f W)".format(state.mppPower, state.mppLoad),
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Monospace,
            color = Color.Gray
        )
    }
}

@Composable
fun RowScope.CalXyButtonContent(language: String, calXyLoading: MutableState<Boolean>) {
    // The function that CalXyButtonLabel returns is called with this RowScope.
    CalXyButtonLabel(language, calXyLoading)(this)
}

@Composable
fun ColumnScope.CalXyResultContent(language: String, calXyResult: MutableState<String>) {
    // The function that CalXyResultText returns is called with this ColumnScope.
    CalXyResultText(language, calXyResult)(this)
}
