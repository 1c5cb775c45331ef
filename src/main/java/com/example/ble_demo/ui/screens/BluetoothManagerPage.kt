/*
 * Builds the Bluetooth page from two view models. BluetoothViewModel supplies the connection
 * state, the connected device and the filtered scan results, and it performs scan, connect and
 * disconnect. SolarControllerViewModel only keeps the isScanning flag that chooses the scan
 * button. The local startScan, stopScan and onDeviceClick lambdas call both models so the flag
 * follows the scan. The device list has a target section and an optional other-devices section,
 * whose visibility is one showOtherDevices value changed by either the switch or the section
 * header.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.components.cards.ConnectionStatusCard
import com.example.ble_demo.utils.ProductCapabilities

/**
 * 蓝牙管理页面：扫描、连接状态与断开、目标设备和其他设备列表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BluetoothManagerPage(
    viewModel: BluetoothViewModel,
    uiViewModel: SolarControllerViewModel,
    productCapabilities: ProductCapabilities,
    currentLanguage: String,
    onBackClick: () -> Unit
) {
    val language = currentLanguage
    // Each flow is collected with the lifecycle, so collection pauses while the screen is below
    // the started state, and the last value stays shown.
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val deviceName by viewModel.connectedDeviceName.collectAsStateWithLifecycle()
    val deviceAddress by viewModel.connectedDeviceAddress.collectAsStateWithLifecycle()
    val filteredDevices by viewModel.filteredDevices.collectAsStateWithLifecycle()
    // Scanning is tracked in the UI view model, separately from the Bluetooth model. It stays
    // accurate only when every scan start or stop goes through the lambdas below.
    val isScanning by uiViewModel.isScanning.collectAsStateWithLifecycle()

    // Starts the Bluetooth scan first, then marks the UI as scanning. The connection card's scan
    // button uses this same lambda.
    val startScan = {
        viewModel.startScan()
        uiViewModel.startScanning()
    }
    val stopScan = {
        viewModel.stopScan()
        uiViewModel.stopScanning()
    }
    // Connecting stops the scan in BluetoothManager, so the scanning flag is cleared with it.
    val onDeviceClick: (BleDevice) -> Unit = { device ->
        uiViewModel.stopScanning()
        viewModel.connectToDevice(device)
    }

    Surface(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = { Text(if (language == "en") "Bluetooth" else "蓝牙管理") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = if (language == "en") "Back" else "返回"
                        )
                    }
                }
            )

            // Disconnect goes straight to the Bluetooth view model, and isScanning is not touched
            // here.
            ConnectionStatusCard(
                connectionState = connectionState,
                deviceName = deviceName,
                address = deviceAddress,
                onScanClick = startScan,
                onDisconnectClick = { viewModel.disconnect() },
                language = language
            )
            // The model line appears only in the CONNECTED state and shows the displayName of the
            // productCapabilities passed in.
            if (connectionState == ConnectionState.CONNECTED) {
                Text(
                    text = "${if (language == "en") "Model" else "型号"}: ${productCapabilities.displayName}",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    fontSize = 12.sp,
                    color = Color.Gray
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // While isScanning is true, the outlined stop button replaces the scan button, so
                // only one of the two is ever shown.
                if (isScanning) {
                    OutlinedButton(onClick = stopScan) {
                        Text(if (language == "en") "Stop Scan" else "停止扫描")
                    }
                } else {
                    Button(onClick = startScan) {
                        Text(StringResources.getString("scanDevices", language))
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = if (language == "en") "Show other devices" else "显示其他设备",
                    fontSize = 13.sp
                )
                // The switch writes showOtherDevices through setShowOtherDevices. The
                // other-devices header flips the same value with toggleShowOtherDevices, so both
                // controls stay in step.
                Switch(
                    checked = filteredDevices.showOtherDevices,
                    onCheckedChange = { viewModel.setShowOtherDevices(it) },
                    modifier = Modifier.padding(start = 8.dp)
                )
            }

            val targets = filteredDevices.targetDevices
            val others = filteredDevices.otherDevices
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no devices at all, only the placeholder item is shown. Otherwise the target
                // header is always shown, even when the target list itself is empty.
                if (filteredDevices.totalCount == 0) {
                    item { FilteredEmptyDeviceItem(language)(this) }
                } else {
                    item { FilteredTargetHeaderItem(filteredDevices, language)(this) }
                    // Keys are the device address with a section prefix, so one address can appear
                    // once in each section without a clash. LazyColumn rejects duplicate keys,
                    // though, so a single section must not hold two devices with the same address.
                    items(
                        count = targets.size,
                        key = FilteredTargetKey({ "target-" + it.address }, targets),
                        contentType = FilteredTargetContentType(FilteredTargetNullContentType, targets)
                    ) { index -> FilteredTargetItemContent(targets, onDeviceClick, language)(this, index) }
                    // The other-devices header is shown only when that list has entries. Its rows
                    // follow only when showOtherDevices is true, so collapsing the section keeps
                    // the header and its count visible.
                    if (others.isNotEmpty()) {
                        item {
                            FilteredOtherDevicesHeaderItem(
                                filteredDevices,
                                { viewModel.toggleShowOtherDevices() },
                                language
                            )(this)
                        }
                        if (filteredDevices.showOtherDevices) {
                            items(
                                count = others.size,
                                key = FilteredOtherKey({ "other-" + it.address }, others),
                                contentType = FilteredOtherContentType(FilteredOtherNullContentType, others)
                            ) { index -> FilteredOtherItemContent(others, onDeviceClick, language)(this, index) }
                        }
                    }
                }
            }
        }
    }
}

/** Title of the supported-controller section with its count. */
@Composable
fun TargetDeviceHeader(count: Int, language: String) {
    // Shows the localized target-device title followed by the count in parentheses; for example,
    // three targets give the title plus " (3)".
    Text(
        text = "${StringResources.getString("targetDevice", language)} ($count)",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 4.dp)
    )
}

/** Title of the other-devices section; tapping it shows or hides the list. */
@Composable
fun OtherDevicesHeader(
    count: Int,
    showOtherDevices: Boolean,
    onToggleOtherDevices: () -> Unit,
    language: String
) {
    // The whole row is the toggle target. Padding comes after clickable, so the 4dp vertical
    // padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggleOtherDevices)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "${if (language == "en") "Other devices" else "其他设备"} ($count)",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )
        // The arrow and its spoken description name the action the tap will take. When the section
        // is expanded, it shows the collapse arrow with Hide; when collapsed, the expand arrow
        // with Show.
        Icon(
            imageVector = if (showOtherDevices) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = if (showOtherDevices) {
                if (language == "en") "Hide" else "隐藏"
            } else {
                if (language == "en") "Show" else "显示"
            }
        )
    }
}

/** Placeholder while the scan has found nothing. */
@Composable
fun EmptyDeviceView(language: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is decorative and has no content description; the texts below carry the
        // message.
        Icon(
            Icons.AutoMirrored.Filled.BluetoothSearching,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = Color.Gray
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = if (language == "en") "No devices found" else "未发现设备",
            color = Color.Gray,
            fontSize = 16.sp
        )
        Text(
            text = if (language == "en") "Tap Scan Devices to search nearby controllers" else "点击扫描设备以搜索附近的控制器",
            color = Color.Gray,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/** Click handler of a scan list row: hands its device to onDeviceClick, which connects to it. */
class DeviceScanClickAction(
    private val onDeviceClick: (BleDevice) -> Unit,
    private val device: BleDevice
) : () -> Unit {
    /**
     * Forwards the device captured at construction, so each row's handler always passes its own
     * device to onDeviceClick, even after the list changes.
     */
    override fun invoke() = onDeviceClick(device)
}

/** Click handler of a target device row. */
class FilteredTargetClickAction(
    private val onDeviceClick: (BleDevice) -> Unit,
    private val device: BleDevice
) : () -> Unit {
    override fun invoke() = onDeviceClick(device)
}

/** Click handler of an other-device row. */
class FilteredOtherClickAction(
    private val onDeviceClick: (BleDevice) -> Unit,
    private val device: BleDevice
) : () -> Unit {
    override fun invoke() = onDeviceClick(device)
}
