/*
 * Returns a lambda that shows the protocol data label followed by the list size, so five entries
 * render as the label then "(5)", kept to one line with an ellipsis.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ui.components.StringResources

/**
 * Protocol data count text composable
 */
@Composable
internal fun dataReceiveAsciiCountText(
    language: String,
    asciiData: List<String>
): @Composable () -> Unit {
    return {
        Text(
            text = "${StringResources.getString("protocolDataCompact", language)} (${asciiData.size})",
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
