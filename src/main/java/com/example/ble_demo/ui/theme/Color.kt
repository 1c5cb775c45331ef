/*
 * Holds the app's shared colour constants and the page background brush as top-level values, so
 * every screen reads the same instances.
 */
package com.example.ble_demo.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The app's palette: solar green for navigation, blue for settings, battery and charging colours. */
val solarPrimary = Color(0xFF2E7D32)
val BlinkBlue = Color(0xFF1976D2)
val BlinkGreen = Color(0xFF43A047)
val batteryNormal = Color(0xFF4CAF50)
val chargingColor = Color(0xFFFFA000)

/** The light vertical gradient behind every tab. */
val appPageBackgroundBrush: Brush = Brush.verticalGradient(listOf(Color(0xFFF1F8E9), Color(0xFFE3F2FD)))
