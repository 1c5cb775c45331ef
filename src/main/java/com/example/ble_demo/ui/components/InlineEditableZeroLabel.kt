/*
 * Shows the small grey zeroLabel text only when allowZero is set and value is exactly zero;
 * otherwise nothing is drawn.
 */
package com.example.ble_demo.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun InlineEditableZeroLabel(
    allowZero: Boolean,
    value: Float,
    zeroLabel: String
) {
    // The comparison is exact, so a value such as 0.001f shows no label.
    if (allowZero && value == 0f) {
        Text(
            text = zeroLabel,
            fontSize = 12.sp,
            color = Color(0xFF999999)
        )
    }
}
