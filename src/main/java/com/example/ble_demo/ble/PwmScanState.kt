package com.example.ble_demo.ble

/** Progress of the debug page's PWM scan; bestPwm is set once the device reports the scan done. */
data class PwmScanState(
    val isRunning: Boolean = false,
    val samples: List<PwmScanSample> = emptyList(),
    val bestPwm: Int? = null,
    val mppLoad: Float = 0f,
    val mppPower: Float = 0f,
    val statusMessage: String = ""
)
