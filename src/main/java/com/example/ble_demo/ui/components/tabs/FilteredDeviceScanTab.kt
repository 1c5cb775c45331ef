/*
 * Lists BLE scan results in one LazyColumn. The column holds an optional summary of the connected
 * controller, a counted header and rows for supported controllers, and a collapsible section for
 * all other devices. Rows come from devices.targetDevices and devices.otherDevices. Whether other
 * devices show is read from devices.showOtherDevices. The tab keeps no state, so the toggle takes
 * effect only once the caller passes a FilteredDeviceList with that flag changed. onConnectClick
 * is handed to every device row.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ui.components.StringResources

/**
 * Scan results of the debugger: the connected controller's summary, the supported controllers and,
 * behind a toggle, every other device. Tapping a device connects to it.
 */
@Composable
fun FilteredDeviceScanTab(
    devices: FilteredDeviceList,
    connectionState: ConnectionState,
    solarData: BluetoothSolarData,
    onConnectClick: (BleDevice) -> Unit,
    onToggleOtherDevices: () -> Unit,
    language: String = "zh"
) {
    val targets = devices.targetDevices
    val others = devices.otherDevices
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The summary appears only while CONNECTED. In any other state it is left out, even if
        // solarData still holds values.
        if (connectionState == ConnectionState.CONNECTED) {
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF4CAF50).copy(alpha = 0.1f))
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = "${solarData.productModel}  SW ${solarData.softwareVersion}",
                            fontWeight = FontWeight.Bold
                        )
                        // String.format uses the default locale, so some locales print a comma as
                        // the decimal separator. %d needs an integer SoC. Voltage 12.8, SoC 85 and
                        // power 120.5 give "12.80 V  85%  120.5 W", where %% prints the percent
                        // sign.
                        Text(
                            text = "%.2f V  %d%%  %.1f W".format(solarData.batteryVoltage, solarData.batterySoc, solarData.solarPower),
                            fontSize = 12.sp,
                            color = Color.Gray
                        )
                    }
                }
            }
        }
        item {
            Text(
                text = "${StringResources.getString("targetDevice", language)} (${targets.size})",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
        }
        // The header above always shows, so with no targets the list shows the count (0) followed
        // by this hint.
        if (targets.isEmpty()) {
            item {
                Text(
                    text = if (language == "en") "No controller found yet" else "尚未发现控制器",
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }
        }
        // Keys prefix the address with target- or other-, so an address present in both lists
        // still yields distinct keys, as LazyColumn requires. The keys also keep each row's state
        // with its device when the list reorders.
        items(
            count = targets.size,
            key = TargetItemKey({ "target-" + it.address }, targets),
            contentType = TargetItemContentType(TargetDefaultContentType, targets)
        ) { index -> with(TargetDeviceListItem(targets, onConnectClick, language)) { Content(index) } }
        // The toggle row and the other-device rows are both skipped when there are no other
        // devices, so the toggle never opens an empty section.
        if (others.isNotEmpty()) {
            item { with(OtherDevicesToggleItem(onToggleOtherDevices, language, devices)) { Content() } }
            if (devices.showOtherDevices) {
                items(
                    count = others.size,
                    key = OtherItemKey({ "other-" + it.address }, others),
                    contentType = OtherItemContentType(OtherDefaultContentType, others)
                ) { index -> with(OtherDeviceListItem(others, onConnectClick, language)) { Content(index) } }
            }
        }
    }
}

/** Body of the other-devices toggle card: the count and whether the list is shown. */
@Composable
fun OtherDevicesToggleContent(language: String, filteredDevices: FilteredDeviceList) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, because the Show or Hide text beside it already
        // states the section's state.
        Icon(
            imageVector = if (filteredDevices.showOtherDevices) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) makes this label take the free width, so the Show/Hide word sits at the row's
        // end. The count is the size of otherDevices, for example "Other devices (3)".
        Text(
            text = "${if (language == "en") "Other devices" else "其他设备"} (${filteredDevices.otherDevices.size})",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Medium
        )
        // The word names the action, not the current state: Hide while the list is shown, Show
        // while it is hidden.
        Text(
            text = if (filteredDevices.showOtherDevices) {
                if (language == "en") "Hide" else "隐藏"
            } else {
                if (language == "en") "Show" else "显示"
            },
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp
        )
    }
}
