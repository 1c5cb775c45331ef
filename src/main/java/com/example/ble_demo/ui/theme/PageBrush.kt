package com.example.ble_demo.ui.theme

import androidx.compose.ui.graphics.Brush

/** The capitalised name some screens use for appPageBackgroundBrush. */
val AppPageBackgroundBrush: Brush = appPageBackgroundBrush
