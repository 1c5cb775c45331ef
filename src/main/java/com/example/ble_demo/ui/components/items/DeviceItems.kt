/*
 * Renders rows of a BLE scan list. DeviceItem draws a card with the signal icon, the device's
 * name, address and raw RSSI, and a connect button; the two wrappers only choose its card colour.
 * The whole card and the button call the same onClick, so a tap on either triggers the connect
 * action. Language only switches the button label between English and Chinese.
 */
package com.example.ble_demo.ui.components.items

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ui.components.atoms.BluetoothSignalIcon

/** One scanned device: name, address and RSSI; tapping the row or its button calls onClick. */
@Composable
fun DeviceItem(
    device: BleDevice,
    onClick: () -> Unit,
    language: String = "zh",
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant
) {
    // The default containerColor reads MaterialTheme when the function is called, so it follows
    // the active theme. TargetDeviceItem overrides it to set supported controllers apart.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BluetoothSignalIcon(rssi = device.rssi)
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the icon, spacer and
            // button. The button therefore stays at the row's end, and a long name is cut to one
            // line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = device.name,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(text = device.address, fontSize = 12.sp, color = Color.Gray)
                // Shows the RSSI number as it arrives. For example, -67 gives "RSSI: -67 dBm".
                Text(text = "RSSI: ${device.rssi} dBm", fontSize = 12.sp, color = Color.Gray)
            }
            TextButton(onClick = onClick) {
                Text(if (language == "en") "Connect" else "连接")
            }
        }
    }
}

/** A supported controller in the scan list, drawn in the primary container colour. */
@Composable
fun TargetDeviceItem(device: BleDevice, onClick: () -> Unit, language: String = "zh") {
    DeviceItem(device, onClick, language, MaterialTheme.colorScheme.primaryContainer)
}

/** Any other device in the scan list. */
@Composable
fun OtherDeviceItem(device: BleDevice, onClick: () -> Unit, language: String = "zh") {
    DeviceItem(device, onClick, language)
}
