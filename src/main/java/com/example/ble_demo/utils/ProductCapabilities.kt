/*
 * Describes one controller model; only model is required, and isMppt and maxCurrentA are read-only
 * aliases that return supportsMppt and ratedCurrent.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

/** What a controller model can do (ProductCapabilitiesManager gives it by model name). */
data class ProductCapabilities(
    val model: String,
    val displayName: String = model,
    val supportedVoltages: Set<SystemVoltage> = setOf(SystemVoltage.V12, SystemVoltage.V24),
    val supportsMppt: Boolean = false,
    val ratedCurrent: Float = 30f
) {
    val isMppt: Boolean get() = supportsMppt
    val maxCurrentA: Float get() = ratedCurrent
}
