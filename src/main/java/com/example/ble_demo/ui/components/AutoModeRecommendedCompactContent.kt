/*
 * Shows the short auto-mode "recommended value" label as row content: a 16 dp icon, a 4 dp gap and
 * 12 sp medium-weight text. The text is looked up in StringResources under the compact key for the
 * language fixed at construction.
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
 * 自动模式推荐值按钮内容（小尺寸）
 */
class AutoModeRecommendedCompactContent(
    private val language: String
) : @Composable (RowScope) -> Unit {
    
    /**
     * The enclosing row calls this while composing, so the icon, gap and text are laid out left to
     * right inside that row.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = Icons.Default.AutoFixHigh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(4.dp))
        // The key differs from AutoModeRecommendedContent's key, so the two buttons can show
        // labels of different lengths.
        Text(
            StringResources.getString("getRecommendedValueCompact", language),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
