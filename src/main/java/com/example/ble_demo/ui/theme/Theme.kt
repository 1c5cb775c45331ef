package com.example.ble_demo.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Function forms of the palette in Color.kt (in their own file: their JVM names equal its getters').
fun getAppPageBackgroundBrush(): Brush = appPageBackgroundBrush

fun getSolarPrimary(): Color = solarPrimary
