/*
 * Resolves a controller model string into its ProductCapabilities. It tries an exact table match
 * first, then infers values from the final letter and an embedded number, and otherwise falls back
 * to a generic default. It also builds the voltage list for a selector, with AUTO placed first.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

object ProductCapabilitiesManager {

    /**
     * Keys are matched exactly and case-sensitively, so "bsc201m" misses here and goes to the
     * suffix inference below.
     */
    private val capabilitiesMap = mapOf(
        "BSC201P" to ProductCapabilities(
            model = "BSC201P",
            displayName = "BSC201P (PWM 20A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            supportsMppt = false,
            ratedCurrent = 20f
        ),
        "BSC201M" to ProductCapabilities(
            model = "BSC201M",
            displayName = "BSC201M (MPPT 20A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            supportsMppt = true,
            ratedCurrent = 20f
        ),
        "BSC301P" to ProductCapabilities(
            model = "BSC301P",
            displayName = "BSC301P (PWM 30A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            supportsMppt = false,
            ratedCurrent = 30f
        ),
        "BSC301M" to ProductCapabilities(
            model = "BSC301M",
            displayName = "BSC301M (MPPT 30A)",
            supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
            supportsMppt = true,
            ratedCurrent = 30f
        )
    )

    private val defaultCapabilities = ProductCapabilities(
        model = "UNKNOWN",
        displayName = "未知型号",
        supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
        supportsMppt = false,
        ratedCurrent = 30f
    )

    fun getCapabilities(model: String?): ProductCapabilities {
        // Null, empty or whitespace-only input returns the shared default instance.
        if (model.isNullOrBlank()) return defaultCapabilities

        val exactMatch = capabilitiesMap[model]
        if (exactMatch != null) {
            return exactMatch
        }

        // The final letter decides the control type, ignoring case. For example, "BSC401M" misses
        // the table, ends in M, and gives MPPT with 40 A rated current and the display name
        // "BSC401M (MPPT 40A)".
        return when {
            model.endsWith("M", ignoreCase = true) -> {
                val series = extractSeries(model)
                ProductCapabilities(
                    model = model,
                    displayName = "$model (MPPT ${series}A)",
                    supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
                    supportsMppt = true,
                    ratedCurrent = series.toFloat()
                )
            }
            model.endsWith("P", ignoreCase = true) -> {
                val series = extractSeries(model)
                ProductCapabilities(
                    model = model,
                    displayName = "$model (PWM ${series}A)",
                    supportedVoltages = setOf(SystemVoltage.V12, SystemVoltage.V24),
                    supportsMppt = false,
                    ratedCurrent = series.toFloat()
                )
            }
            else -> defaultCapabilities
        }
    }

    /**
     * The first matching substring wins, in the order 201, 301, 401, 501. A model containing none
     * of these is treated as 30 A.
     */
    private fun extractSeries(model: String): Int {
        return when {
            model.contains("201", ignoreCase = true) -> 20
            model.contains("301", ignoreCase = true) -> 30
            model.contains("401", ignoreCase = true) -> 40
            model.contains("501", ignoreCase = true) -> 50
            else -> 30
        }
    }

    fun getSupportedVoltagesForUi(capabilities: ProductCapabilities): List<SystemVoltage> {
        val list = mutableListOf<SystemVoltage>()
        // AUTO always heads the list, ahead of the concrete voltages.
        list.add(SystemVoltage.AUTO)
        
        // Sorting by nominal voltage gives ascending order, for example V12 then V24, whatever
        // order the set iterates in.
        val sortedVoltages = capabilities.supportedVoltages.sortedBy {
            when (it) {
                SystemVoltage.V12 -> 1
                SystemVoltage.V24 -> 2
                SystemVoltage.V36 -> 3
                SystemVoltage.V48 -> 4
                SystemVoltage.AUTO -> 0
            }
        }
        
        list.addAll(sortedVoltages)
        return list
    }
}
