/*
 * Shows a toggle's on or off text as a small semibold label with fixed padding, using exactly the
 * text and color the caller passes in.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 开关状态文本标签（开/关）
 */
@Composable
fun ToggleTextLabel(
    toggleText: String,
    toggleTextColor: Color
) {
    Text(
        text = toggleText,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = toggleTextColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
