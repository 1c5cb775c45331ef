/*
 * Shows one label/value pair on a single full-width row, with the label in gray on the left and
 * the value pushed to the right edge.
 */
package com.example.ble_demo.ui.components.atoms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 信息行组件
 */
@Composable
fun InfoRow(label: String, value: String) {
    // SpaceBetween places the two texts at opposite edges, and Top alignment keeps a value that
    // wraps to several lines level with the label's first line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The label uses the same body style as the value but in gray, so the two are told apart
        // by color alone.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = Color.Gray
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
