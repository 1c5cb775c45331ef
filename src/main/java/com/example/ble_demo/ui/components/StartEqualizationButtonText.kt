/*
 * Draws the localized start-equalization label as a Text within a row scope, in a fixed colour.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class StartEqualizationButtonText(
    private val language: String
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = StringResources.getString("startEqualization", language),
            color = Color(0xFF9C27B0)
        )
    }
}
