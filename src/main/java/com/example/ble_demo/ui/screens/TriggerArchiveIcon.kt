/*
 * Draws a tinted save icon labelled "触发归档" when language equals "zh" exactly and "Trigger Archive"
 * otherwise; invoking it is a composable call, so it must run inside composition.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class TriggerArchiveIcon(private val language: String) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.SaveAlt,
            contentDescription = if (language == "zh") "触发归档" else "Trigger Archive",
            tint = Color(0xFFE91E63)
        )
    }
}
