/*
 * Builds the row content for the compact recommended-value button: a 16 dp icon, a 4 dp gap and a
 * 12 sp medium-weight label. The label comes from StringResources under the key
 * getRecommendedValueCompact, in the language fixed at construction. Because invoke extends
 * RowScope, it can only run inside a Row scope, such as a Button's content.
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
 * Compact content for the recommended-value button
 */
class RecommendedValueCompactContent(private val language: String) {
    /**
     * Button row content: an icon and the label, called as
     * `with(RecommendedValueCompactContent(lang)) { invoke() }`.
     */
    @Composable
    operator fun RowScope.invoke() {
        // With a null contentDescription, accessibility services skip the icon and read only the
        // label.
        Icon(
            imageVector = Icons.Default.AutoFixHigh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        // StringResources resolves the key in the language passed to the constructor.
        Text(
            text = StringResources.getString("getRecommendedValueCompact", language),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
