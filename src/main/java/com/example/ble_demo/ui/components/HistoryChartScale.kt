package com.example.ble_demo.ui.components

/** Y scale of the 48h history chart: top and bottom of the axis and their (never zero) span. */
internal data class HistoryChartScale(
    val maxValue: Float,
    val minValue: Float,
    val valueRange: Float
)
