package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.Color

/** A dashed threshold line of the charge curve chart; its label's leader starts at anchorProgress (0..1 of the x axis). */
data class ThresholdMarker(
    val label: String,
    val voltage: Float,
    val color: Color,
    val anchorProgress: Float
)

/** A labelled point on the charge curve at progress (0..1); its text sits at textProgress, textOffsetY px from the point. */
data class CurvePointMarker(
    val label: String,
    val voltage: Float,
    val progress: Float,
    val color: Color,
    val textProgress: Float,
    val textOffsetY: Float
)
