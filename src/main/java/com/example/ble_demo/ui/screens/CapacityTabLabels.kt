/*
 * Holds the capacity tab's button captions. Each one picks an English or a Chinese text by
 * language, and any code other than "en" gives Chinese.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Labels of the capacity tab's segmented buttons and dialog buttons. */
@Composable
internal fun startTestSegmentLabel(language: String) {
    Text(if (language == "en") "Start Test" else "开始测试")
}

@Composable
internal fun stopTestSegmentLabel(language: String) {
    Text(if (language == "en") "Stop Test" else "停止测试")
}

@Composable
internal fun RowScope.startTestConfirmButtonLabel(language: String) {
    Text(if (language == "en") "Start" else "开始")
}

/**
 * The stop and cancel captions reuse ConfirmStopButtonLabel and CancelButtonLabel instead of
 * defining their own text here.
 */
@Composable
internal fun RowScope.stopConfirmButtonLabel(language: String) = ConfirmStopButtonLabel(language)

@Composable
internal fun RowScope.cancelButtonLabel(language: String) = CancelButtonLabel(language)
