/*
 * Draws a five-bar signal-strength indicator from an RSSI value in dBm. The RSSI is first bucketed
 * into a level from 0 to 4, which picks both the bar colour and how many bars are lit. Bars grow
 * in height left to right and sit on a shared bottom edge.
 */
package com.example.ble_demo.ui.components.atoms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BluetoothSignalIcon(
    rssi: Int,
    modifier: Modifier = Modifier
) {
    // Higher (less negative) RSSI is stronger; for example, -65 fails the -60 check and passes
    // -70, giving level 2.
    val level = when {
        rssi >= -50 -> 4
        rssi >= -60 -> 3
        rssi >= -70 -> 2
        rssi >= -80 -> 1
        else -> 0
    }
    val barColor = when (level) {
        4 -> Color(0xFF4CAF50)
        3 -> Color(0xFF8BC34A)
        2 -> Color(0xFFFFC107)
        1 -> Color(0xFFFF9800)
        else -> Color(0xFFFF5722)
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(1.5.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // Heights step by 2 dp from 6 dp at index 0 to 14 dp at index 4.
        repeat(5) { index ->
            val heightDp = (4 + (index + 1) * 2).dp
            // Bars with index up to and including the level are lit, so level 0 still lights one
            // bar and level 4 lights all five; the rest use a faint translucent grey.
            Box(
                modifier = Modifier
                    .width(2.5.dp)
                    .height(heightDp)
                    .background(
                        if (index <= level) barColor.copy(alpha = 0.9f) else Color(0x20000000),
                        RoundedCornerShape(1.dp)
                    )
            )
        }
    }
}
