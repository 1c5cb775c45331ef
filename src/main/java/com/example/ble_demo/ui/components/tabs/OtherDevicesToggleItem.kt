/*
 * Draws a full-width card that calls onToggleOtherDevices when tapped and shows
 * OtherDevicesToggleContent with the given language and filtered device list. The class keeps no
 * mutable state of its own, so each tap only invokes the supplied callback.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.ble_demo.ble.FilteredDeviceList

internal class OtherDevicesToggleItem(
    private val onToggleOtherDevices: () -> Unit,
    private val language: String,
    private val filteredDevices: FilteredDeviceList
) {
    @Composable
    fun LazyItemScope.Content() {
        // The container color is read from the current MaterialTheme's surfaceVariant, so the card
        // follows whatever theme is active.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onToggleOtherDevices() },
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant
            )
        ) {
            OtherDevicesToggleContent(
                language = language,
                filteredDevices = filteredDevices,
            )
        }
    }
}
