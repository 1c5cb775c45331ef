/*
 * Builds the edit button's row content: a 16 dp edit icon, a 4 dp gap and a 12 sp label.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TimerEditButtonContent(private val language: String) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        // The "edit" label uses normal font weight, unlike the recommended-value labels.
        Text(StringResources.getString("edit", language), fontSize = 12.sp)
    }
}
