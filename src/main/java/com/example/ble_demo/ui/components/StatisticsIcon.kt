/*
 * Draws the statistics toggle icon. Because showStatistics is read during composition, flipping
 * that shared state recolors the icon between the theme's primary color and gray.
 */
package com.example.ble_demo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * 统计开关图标类
 * 职责：提供统计功能开关的图标显示
 */
internal class StatisticsIcon(
    private val language: String,
    private val showStatistics: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Only an exact "en" gets the English accessibility label; every other language value gets
        // the Chinese one.
        Icon(
            imageVector = Icons.Default.Analytics,
            contentDescription = if (language == "en") "Statistics" else "统计信息",
            tint = if (showStatistics.value) {
                MaterialTheme.colorScheme.primary
            } else {
                Color.Gray
            }
        )
    }
}
