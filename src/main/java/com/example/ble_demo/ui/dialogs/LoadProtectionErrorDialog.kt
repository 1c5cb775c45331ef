package com.example.ble_demo.ui.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Warning icon shown in the load protection error dialog
private val lambda1: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Warning,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(32.dp),
        tint = androidx.compose.ui.graphics.Color(0xFFD32F2F)
    )
}
