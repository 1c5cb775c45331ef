/*
 * Builds pause/resume button content as a RowScope lambda whose icon and label both follow
 * isProtocolRecordPaused. The Boolean is captured when this function is called, so the function
 * must be called again after the flag changes.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.ui.components.StringResources

/**
 * Pause/Resume button content composable
 */
@Composable
internal fun pauseResumeButtonContent(
    isProtocolRecordPaused: Boolean,
    language: String
): @Composable RowScope.() -> Unit {
    return {
        // The icon shows the next action rather than the current state: PlayArrow while paused,
        // Pause otherwise. The null content description leaves the text label to describe the
        // button.
        Icon(
            imageVector = if (isProtocolRecordPaused) Icons.Default.PlayArrow else Icons.Default.Pause,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(
            text = StringResources.getString(if (isProtocolRecordPaused) "resumeRefresh" else "pauseRefresh", language),
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
