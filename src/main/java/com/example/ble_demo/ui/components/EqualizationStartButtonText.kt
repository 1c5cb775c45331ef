/*
 * Shows the text for the startEqualization key in the given language as a button's row content, in
 * a fixed ARGB color instead of the inherited content color.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun RowScope.EqualizationStartButtonText(language: String) {
    Text(
        text = StringResources.getString("startEqualization", language),
        color = Color(0xFF9C27B0)
    )
}
