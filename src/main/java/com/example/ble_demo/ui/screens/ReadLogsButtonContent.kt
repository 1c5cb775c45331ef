/*
 * Shows the Read Logs button label on one 12sp line inside a button's RowScope.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * Content composable for Read Logs button
 */
class ReadLogsButtonContent(
    private val language: String
) {
    @Composable
    operator fun RowScope.invoke() {
        // English gets the fixed text "Read Logs" without a lookup. Every other language uses the
        // "refreshLogs" string resource.
        Text(
            text = if (language == "en") "Read Logs" else StringResources.getString("refreshLogs", language),
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}
