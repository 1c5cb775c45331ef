/*
 * Draws a tinted schedule icon whose description is looked up in StringResources under the key
 * "triggerHourlySnapshot" for the given language, rather than chosen between two hard-coded
 * strings like the sibling icons.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.ble_demo.ui.components.StringResources

class TriggerHourlySnapshotIcon(private val language: String) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Schedule, contentDescription = StringResources.getString("triggerHourlySnapshot", language), tint = Color(0xFFFF9800))
    }
}
