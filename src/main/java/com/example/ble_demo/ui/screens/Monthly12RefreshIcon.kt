/*
 * Draws a tinted refresh icon labelled in Chinese only when language equals "zh" exactly,
 * otherwise in English, and is invoked as a composable inside composition.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class Monthly12RefreshIcon(private val language: String) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Default.Refresh,
            contentDescription = if (language == "zh") "刷新" else "Refresh",
            tint = Color(0xFF4CAF50)
        )
    }
}
