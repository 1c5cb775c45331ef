/*
 * Draws a 24 dp green refresh icon whose accessibility description is the localized "refresh"
 * string for the given language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ui.components.StringResources

internal class RefreshIconContent(private val language: String) {
    /**
     * Unlike the button contents, invoke takes no scope parameter, so it can be called from any
     * composable context.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = StringResources.getString("refresh", language),
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF4CAF50)
        )
    }
}
