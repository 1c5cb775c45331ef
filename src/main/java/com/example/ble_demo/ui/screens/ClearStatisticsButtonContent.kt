/*
 * Draws the content for a clear-statistics button: a small red delete icon followed by a 12 sp
 * label. Both the icon and the label use the same "clearStatistics" string from StringResources.
 * invoke takes a RowScope so it fits row-scoped slots, and the calling row lays the pieces out
 * horizontally.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ui.components.StringResources

internal class ClearStatisticsButtonContent(private val language: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon's content description reuses the label string, so accessibility services get
        // the same text the label displays.
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = StringResources.getString("clearStatistics", language),
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFE53935)
        )
        // A fixed 4 dp gap separates the 18 dp icon from the label.
        Spacer(Modifier.width(4.dp))
        Text(
            text = StringResources.getString("clearStatistics", language),
            fontSize = 12.sp
        )
    }
}
