/*
 * Shows the full-size auto-mode "recommended value" label as row content: a 16 dp icon, a 4 dp gap
 * and 12 sp medium-weight text. It differs from AutoModeRecommendedCompactContent only in the
 * StringResources key it reads, "getRecommendedValue".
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
 * 自动模式推荐值按钮内容
 */
class AutoModeRecommendedContent(
    private val language: String
) : @Composable (RowScope) -> Unit {
    
    /**
     * Runs inside the caller's row, so the children appear in order from left to right.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = Icons.Default.AutoFixHigh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        // The label is read again on each composition, using the language given at construction.
        Text(
            StringResources.getString("getRecommendedValue", language),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
