/*
 * Shows the Clear Logs button label on one 12sp line, using the "clearCompact" string for the
 * current language. invoke is a RowScope extension, so it is called inside a button's row content.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.components.StringResources

/**
 * Content composable for Clear Logs button
 */
class ClearLogsButtonContent(
    private val language: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = StringResources.getString("clearCompact", language),
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}
