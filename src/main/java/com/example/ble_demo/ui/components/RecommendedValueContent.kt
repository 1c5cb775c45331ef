/*
 * Builds the row content for the full recommended-value button. Icon, spacing and text styling
 * match the compact version, and only the StringResources key differs: getRecommendedValue here.
 * It runs as a RowScope extension, so it needs a Row scope.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content for the recommended-value button
 */
class RecommendedValueContent(private val language: String) {
    @Composable
    operator fun RowScope.invoke() {
        // The icon is decorative: the null description leaves the label as the only accessible
        // text.
        Icon(
            imageVector = Icons.Default.AutoFixHigh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The label key is getRecommendedValue, not the compact key.
        Text(
            text = StringResources.getString("getRecommendedValue", language),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
