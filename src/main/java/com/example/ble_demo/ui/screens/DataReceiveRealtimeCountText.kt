/*
 * Returns a lambda that shows the realtime records label with the number of points in parentheses,
 * so 12 points render as the label then "(12)".
 */
package com.example.ble_demo.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.ui.components.StringResources

/**
 * Realtime count text composable
 */
@Composable
internal fun dataReceiveRealtimeCountText(
    language: String,
    realtimeDataPoints: List<RealtimeDataPoint>
): @Composable () -> Unit {
    return {
        // With one line and an ellipsis, a long translation is cut off instead of wrapping onto a
        // second line.
        Text(
            text = "${StringResources.getString("realtimeRecordsCompact", language)} (${realtimeDataPoints.size})",
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
