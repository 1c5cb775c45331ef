/*
 * Turns a battery type and a system voltage into a complete BatteryConfig of charging and
 * protection thresholds, and supplies fixed display texts for each type. Every preset starts from
 * a hand-written 12 V table. AUTO reuses that table relabelled, 36 V and 48 V multiply its
 * voltages by 3 and 4, and 24 V doubles it for lead-acid and custom types. For the four
 * lithium-family types, 24 V instead multiplies per-cell values by the series count of a resolved
 * Lithium24VSeries. The object holds no state, so its functions can be called in any order.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryConfig
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage

object BatteryConfigPresets {

    /**
     * Public entry point. The returned config's systemVoltage always equals the requested one.
     * preferred24VSeries is read only on the V24 path, and only for lithium-family types; every
     * other voltage ignores it.
     */
    fun getPresetConfig(
        batteryType: BatteryType,
        systemVoltage: SystemVoltage,
        preferred24VSeries: Lithium24VSeries = Lithium24VSeries.S8
    ): BatteryConfig {
        // Because this when is used as an expression, it must cover every SystemVoltage value, so
        // adding a value will not compile until it gets a branch here.
        return when (systemVoltage) {
            SystemVoltage.AUTO -> getAutoPresetConfig(batteryType)
            SystemVoltage.V12 -> get12VPresetConfig(batteryType)
            SystemVoltage.V24 -> get24VPresetConfig(batteryType, preferred24VSeries)
            // 36 V and 48 V offer no series choice. Lithium packs are therefore the 12 V values
            // times 3 or 4; for example, LIFEPO4 at V48 gets fastChargeVoltage 14.6 × 4 = 58.4.
            SystemVoltage.V36 -> getScaledPresetConfig(batteryType, SystemVoltage.V36, 3.0f)
            SystemVoltage.V48 -> getScaledPresetConfig(batteryType, SystemVoltage.V48, 4.0f)
        }
    }

    /**
     * These four types take the per-cell path in get24VPresetConfig. Keep this set in step with
     * the multi-series branches of getAvailable24VSeries and the CellProfile branches.
     */
    fun isLithiumSeriesSelectableFor24V(batteryType: BatteryType): Boolean {
        return batteryType in setOf(
            BatteryType.LITHIUM,
            BatteryType.LIFEPO4,
            BatteryType.SODIUM_ION,
            BatteryType.LMFP
        )
    }

    fun getAvailable24VSeries(batteryType: BatteryType): List<Lithium24VSeries> {
        // The first entry of each list is the fallback used by resolve24VSeries. The S8-only else
        // list matches the S8 tag that get24VPresetConfig puts on scaled lead-acid configs.
        return when (batteryType) {
            BatteryType.LITHIUM -> listOf(Lithium24VSeries.S6, Lithium24VSeries.S7)
            BatteryType.LIFEPO4, BatteryType.LMFP, BatteryType.SODIUM_ION ->
                listOf(Lithium24VSeries.S7, Lithium24VSeries.S8)
            else -> listOf(Lithium24VSeries.S8)
        }
    }

    /**
     * Returns preferred when the type allows it, otherwise the first allowed series. For example,
     * LITHIUM with the default S8 resolves to S6, because LITHIUM only lists S6 and S7. The list
     * is never empty, so first() cannot throw.
     */
    fun resolve24VSeries(batteryType: BatteryType, preferred: Lithium24VSeries): Lithium24VSeries {
        val available = getAvailable24VSeries(batteryType)
        return if (preferred in available) preferred else available.first()
    }

    private fun getAutoPresetConfig(batteryType: BatteryType): BatteryConfig {
        // AUTO uses the 12 V values unchanged; only systemVoltage is replaced.
        return get12VPresetConfig(batteryType).copy(systemVoltage = SystemVoltage.AUTO)
    }

    /**
     * This table is the base for every other path: AUTO copies it, scaling multiplies it, and the
     * 24 V lithium path takes absorptionDuration from it. The when has no else, so each new
     * BatteryType needs a preset here.
     */
    private fun get12VPresetConfig(batteryType: BatteryType): BatteryConfig {
        return when (batteryType) {
            // These values are three cells of the LITHIUM CellProfile used at 24 V: 3.70 × 3 =
            // 11.1, 4.20 × 3 = 12.6 and 4.30 × 3 = 12.9. Changing one table without the other
            // makes 12 V and 24 V disagree per cell.
            BatteryType.LITHIUM -> BatteryConfig(
                batteryType = BatteryType.LITHIUM,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 11.1f,
                fastChargeVoltage = 12.6f,
                absorptionDuration = 120,
                floatChargeVoltage = 12.0f,
                fastReturnVoltage = 11.4f,
                bulkChargeStartVoltage = 9.0f,
                fullChargeVoltage = 12.6f,
                overVoltageProtection = 12.9f,
                lowVoltageDisconnect = 9.6f,
                lowVoltageReturn = 10.8f,
                overVoltageReturn = 12.6f,
                temperatureCompensation = 0.0f
            )

            // Four cells of the LIFEPO4/LMFP CellProfile: 3.20 × 4 = 12.8, 3.65 × 4 = 14.6 and
            // 2.50 × 4 = 10.0.
            BatteryType.LIFEPO4 -> BatteryConfig(
                batteryType = BatteryType.LIFEPO4,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.8f,
                fastChargeVoltage = 14.6f,
                absorptionDuration = 90,
                floatChargeVoltage = 13.2f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.0f,
                fullChargeVoltage = 14.6f,
                overVoltageProtection = 14.8f,
                lowVoltageDisconnect = 10.0f,
                lowVoltageReturn = 12.0f,
                overVoltageReturn = 14.4f,
                temperatureCompensation = 0.0f
            )

            // Matches LIFEPO4 field for field, just as the two types share one CellProfile at 24
            // V.
            BatteryType.LMFP -> BatteryConfig(
                batteryType = BatteryType.LMFP,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.8f,
                fastChargeVoltage = 14.6f,
                absorptionDuration = 90,
                floatChargeVoltage = 13.2f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.0f,
                fullChargeVoltage = 14.6f,
                overVoltageProtection = 14.8f,
                lowVoltageDisconnect = 10.0f,
                lowVoltageReturn = 12.0f,
                overVoltageReturn = 14.4f,
                temperatureCompensation = 0.0f
            )

            // Four cells of the SODIUM_ION CellProfile: 3.00 × 4 = 12.0, 3.05 × 4 = 12.2 and 2.45
            // × 4 = 9.8.
            BatteryType.SODIUM_ION -> BatteryConfig(
                batteryType = BatteryType.SODIUM_ION,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 12.8f,
                absorptionDuration = 120,
                floatChargeVoltage = 12.2f,
                fastReturnVoltage = 11.6f,
                bulkChargeStartVoltage = 9.8f,
                fullChargeVoltage = 12.8f,
                overVoltageProtection = 13.2f,
                lowVoltageDisconnect = 9.8f,
                lowVoltageReturn = 11.0f,
                overVoltageReturn = 12.8f,
                temperatureCompensation = 0.0f
            )

            // Lead-acid types have a negative temperatureCompensation. Lithium-family types use 0
            // here and on the 24 V path.
            BatteryType.SEALED -> BatteryConfig(
                batteryType = BatteryType.SEALED,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.4f,
                absorptionDuration = 120,
                floatChargeVoltage = 13.7f,
                fastReturnVoltage = 13.0f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.4f,
                overVoltageProtection = 15.0f,
                lowVoltageDisconnect = 11.2f,
                lowVoltageReturn = 12.6f,
                overVoltageReturn = 14.5f,
                temperatureCompensation = -0.021f
            )

            // This matches SEALED except for overVoltageProtection (15.6) and
            // temperatureCompensation (-0.018).
            BatteryType.CUSTOM -> BatteryConfig(
                batteryType = BatteryType.CUSTOM,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.4f,
                absorptionDuration = 120,
                floatChargeVoltage = 13.7f,
                fastReturnVoltage = 13.0f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.4f,
                overVoltageProtection = 15.6f,
                lowVoltageDisconnect = 11.2f,
                lowVoltageReturn = 12.6f,
                overVoltageReturn = 14.5f,
                temperatureCompensation = -0.018f
            )

            // GEL has the lowest fastChargeVoltage and the highest absorptionDuration of the
            // lead-acid presets here apart from FLOODED's 240.
            BatteryType.GEL -> BatteryConfig(
                batteryType = BatteryType.GEL,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.2f,
                absorptionDuration = 180,
                floatChargeVoltage = 13.6f,
                fastReturnVoltage = 12.8f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.2f,
                overVoltageProtection = 14.5f,
                lowVoltageDisconnect = 11.1f,
                lowVoltageReturn = 12.5f,
                overVoltageReturn = 14.0f,
                temperatureCompensation = -0.018f
            )

            // This is the only preset that sets equalizationVoltage and equalizationDuration.
            // Scaled configs therefore carry a nonzero equalization voltage only for FLOODED, such
            // as 15.6 × 4 = 62.4 at V48.
            BatteryType.FLOODED -> BatteryConfig(
                batteryType = BatteryType.FLOODED,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.8f,
                absorptionDuration = 240,
                floatChargeVoltage = 13.8f,
                fastReturnVoltage = 13.2f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.8f,
                overVoltageProtection = 15.7f,
                lowVoltageDisconnect = 11.1f,
                lowVoltageReturn = 12.6f,
                overVoltageReturn = 15.0f,
                equalizationVoltage = 15.6f,
                equalizationDuration = 120,
                temperatureCompensation = -0.018f
            )

            // AGM's fastChargeVoltage of 14.7 falls between the FLOODED and SEALED values. Like
            // the other lead-acid types, AGM reaches 24 V only by doubling.
            BatteryType.AGM -> BatteryConfig(
                batteryType = BatteryType.AGM,
                systemVoltage = SystemVoltage.V12,
                nominalVoltage = 12.0f,
                fastChargeVoltage = 14.7f,
                absorptionDuration = 150,
                floatChargeVoltage = 13.8f,
                fastReturnVoltage = 13.2f,
                bulkChargeStartVoltage = 10.5f,
                fullChargeVoltage = 14.7f,
                overVoltageProtection = 15.2f,
                lowVoltageDisconnect = 11.3f,
                lowVoltageReturn = 12.7f,
                overVoltageReturn = 14.7f,
                temperatureCompensation = -0.018f
            )
        }
    }

    /**
     * Only voltages are multiplied. absorptionDuration, equalizationDuration and
     * temperatureCompensation stay at their 12 V values. For example, FLOODED at V36 gets
     * fastChargeVoltage 14.8 × 3 = 44.4 with absorption still 240.
     */
    private fun getScaledPresetConfig(
        batteryType: BatteryType,
        targetSystemVoltage: SystemVoltage,
        multiplier: Float
    ): BatteryConfig {
        // Scaling always starts from the 12 V table, so an edit there moves the AUTO, 24 V
        // lead-acid, 36 V and 48 V presets too.
        val base = get12VPresetConfig(batteryType)

        // copy keeps batteryType, both durations, temperatureCompensation and any field not listed
        // here from the 12 V base. The products are Float arithmetic, so a value such as 14.8 × 3
        // may not be an exact decimal.
        return base.copy(
            systemVoltage = targetSystemVoltage,
            nominalVoltage = base.nominalVoltage * multiplier,
            fastChargeVoltage = base.fastChargeVoltage * multiplier,
            floatChargeVoltage = base.floatChargeVoltage * multiplier,
            fastReturnVoltage = base.fastReturnVoltage * multiplier,
            bulkChargeStartVoltage = base.bulkChargeStartVoltage * multiplier,
            fullChargeVoltage = base.fullChargeVoltage * multiplier,
            overVoltageProtection = base.overVoltageProtection * multiplier,
            lowVoltageDisconnect = base.lowVoltageDisconnect * multiplier,
            lowVoltageReturn = base.lowVoltageReturn * multiplier,
            overVoltageReturn = base.overVoltageReturn * multiplier,
            equalizationVoltage = if (base.equalizationVoltage > 0) {
                // A positive equalization voltage is scaled like the other thresholds; for
                // example, FLOODED at V24 gets 15.6 × 2 = 31.2.
                base.equalizationVoltage * multiplier
            } else {
                // When the base has no positive equalization voltage, the scaled config gets an
                // explicit 0 rather than a product.
                0.0f
            }
        )
    }

    /**
     * Has two paths. Types outside isLithiumSeriesSelectableFor24V get the doubled 12 V table. The
     * four lithium-family types are built from a per-cell profile and the resolved series.
     */
    private fun get24VPresetConfig(
        batteryType: BatteryType,
        preferredSeries: Lithium24VSeries
    ): BatteryConfig {
        if (!isLithiumSeriesSelectableFor24V(batteryType)) {
            // Doubling example: AGM gets fastChargeVoltage 14.7 × 2 = 29.4 and
            // lowVoltageDisconnect 11.3 × 2 = 22.6. The S8 tag is set here, but it plays no part
            // in these voltages.
            return getScaledPresetConfig(batteryType, SystemVoltage.V24, 2.0f).copy(
                lithium24VSeries = Lithium24VSeries.S8
            )
        }

        // Lithium-family packs: per-cell voltages multiplied by the series count
        val series = resolve24VSeries(batteryType, preferredSeries)
        // Every type that reaches this point has its own branch. The else profile, a copy of the
        // LIFEPO4 values, would apply only to a type added to isLithiumSeriesSelectableFor24V
        // without a branch here.
        val cell = when (batteryType) {
            // With a seriesCount of 7, LITHIUM gets fastChargeVoltage 4.20 × 7 = 29.4 and
            // lowVoltageDisconnect 3.20 × 7 = 22.4.
            BatteryType.LITHIUM -> CellProfile(
                nominal = 3.70f,
                fast = 4.20f,
                float = 4.00f,
                fastReturn = 3.80f,
                bulkStart = 3.00f,
                full = 4.20f,
                ovp = 4.30f,
                lvd = 3.20f,
                lvr = 3.60f,
                ovr = 4.20f
            )

            // With a seriesCount of 8, these give fastChargeVoltage 3.65 × 8 = 29.2 and
            // overVoltageProtection 3.70 × 8 = 29.6.
            BatteryType.LIFEPO4, BatteryType.LMFP -> CellProfile(
                nominal = 3.20f,
                fast = 3.65f,
                float = 3.30f,
                fastReturn = 3.20f,
                bulkStart = 2.50f,
                full = 3.65f,
                ovp = 3.70f,
                lvd = 2.50f,
                lvr = 3.00f,
                ovr = 3.60f
            )

            // Sodium-ion cells use the lowest per-cell voltages of the three profiles; with a
            // seriesCount of 8, fastChargeVoltage is 3.20 × 8 = 25.6.
            BatteryType.SODIUM_ION -> CellProfile(
                nominal = 3.00f,
                fast = 3.20f,
                float = 3.05f,
                fastReturn = 2.90f,
                bulkStart = 2.45f,
                full = 3.20f,
                ovp = 3.30f,
                lvd = 2.45f,
                lvr = 2.75f,
                ovr = 3.20f
            )

            else -> CellProfile(
                nominal = 3.20f,
                fast = 3.65f,
                float = 3.30f,
                fastReturn = 3.20f,
                bulkStart = 2.50f,
                full = 3.65f,
                ovp = 3.70f,
                lvd = 2.50f,
                lvr = 3.00f,
                ovr = 3.60f
            )
        }

        // Every voltage here is one cell value times series.seriesCount. absorptionDuration comes
        // from the 12 V preset, so it is 120 for LITHIUM and SODIUM_ION and 90 for LIFEPO4 and
        // LMFP. Only this path sets recommendedConnectionMode and recommendedSoc; it sets no
        // equalization fields.
        return BatteryConfig(
            batteryType = batteryType,
            systemVoltage = SystemVoltage.V24,
            lithium24VSeries = series,
            nominalVoltage = cell.nominal * series.seriesCount,
            fastChargeVoltage = cell.fast * series.seriesCount,
            absorptionDuration = get12VPresetConfig(batteryType).absorptionDuration,
            floatChargeVoltage = cell.float * series.seriesCount,
            fastReturnVoltage = cell.fastReturn * series.seriesCount,
            bulkChargeStartVoltage = cell.bulkStart * series.seriesCount,
            fullChargeVoltage = cell.full * series.seriesCount,
            overVoltageProtection = cell.ovp * series.seriesCount,
            lowVoltageDisconnect = cell.lvd * series.seriesCount,
            lowVoltageReturn = cell.lvr * series.seriesCount,
            overVoltageReturn = cell.ovr * series.seriesCount,
            temperatureCompensation = 0.0f,
            recommendedConnectionMode = 3,
            recommendedSoc = 0.2f
        )
    }

    /**
     * Holds one cell's thresholds, which get24VPresetConfig multiplies by the series count. It is
     * private, so these per-cell values never leave this object.
     */
    private data class CellProfile(
        val nominal: Float,
        val fast: Float,
        val float: Float,
        val fastReturn: Float,
        val bulkStart: Float,
        val full: Float,
        val ovp: Float,
        val lvd: Float,
        val lvr: Float,
        val ovr: Float
    )

    /**
     * 获取类型说明（用于显示）
     */
    fun getBatteryTypeDescription(batteryType: BatteryType): String {
        /**
         * Returns a fixed Chinese description for each type. The when has no else, so each new
         * BatteryType needs a text here as well.
         */
        return when (batteryType) {
            BatteryType.LITHIUM -> "锂电池（通用）- 包括多种类型，如锂离子电池、锂聚合物电池等。常见的锂离子电池有圆柱形（如18650电池）和方形，锂聚合物电池多为薄片状，可根据需求定制形状。"
            BatteryType.LIFEPO4 -> "磷酸铁锂电池 - 是锂电池的一种，具有安全性高、循环寿命长等特点。外观上有圆柱形、方形等多种形式。推荐用于储能系统和电动车辆。"
            BatteryType.LMFP -> "磷酸锰铁锂电池 - 是在磷酸铁锂的基础上改进的锂电池，具有更高的能量密度。其外观与磷酸铁锂电池相似，有圆柱形、方形等形态。"
            BatteryType.SODIUM_ION -> "钠离子电池 - 是一种新型电池，外观上与锂电池等类似，通常为方形或圆柱形，目前处于研发和逐步应用阶段。"
            BatteryType.SEALED -> "密封铅酸电池 - 采用阀控式设计，外壳为塑料材质，密封性好，顶部有安全阀，防止内部气体积聚和酸液泄漏。免维护设计，无需添加电解液。"
            BatteryType.GEL -> "胶体电池 - 属于铅酸蓄电池的一种，是在硫酸中添加胶凝剂，使硫酸电液变为胶态。其外观与密封铅酸电池相似，但内部电解质呈胶状。"
            BatteryType.FLOODED -> "开口铅酸电池 - 由几个相互连接的2V单体电池组成，采用DIN格式，基于管状和栅状电极以及液体电解质，顶部有可打开的盖子，用于添加电解液和检查内部情况。"
            BatteryType.CUSTOM -> "自定义电池类型 - 根据实际需求定制，可能是不同电池的组合或特殊规格的电池，外观多样，如定制的锂电池组可能由多个单体电池串联或并联组成，并配有相应的保护电路和外壳。"
            BatteryType.AGM -> "AGM电池 - 采用超细玻璃纤维（AGM）作为隔板来吸附电池硫酸电解液，属于贫液式电池，外壳为密封结构，与密封铅酸电池外观相似，但内部结构不同。"
        }
    }

    /**
     * 获取类型识别提示
     */
    fun getBatteryTypeRecognitionDescription(batteryType: BatteryType): String {
        // Returns a short fixed hint for each type, shorter than getBatteryTypeDescription. Every
        // BatteryType must have an entry.
        return when (batteryType) {
            BatteryType.LITHIUM -> "常见有圆柱、软包或整组电池包，外形差异较大。"
            BatteryType.LIFEPO4 -> "常见方形单体或成组电池包，常用于储能和替代 12V 电池。"
            BatteryType.LMFP -> "外观接近磷酸铁锂，常见方形单体和高能量密度模组。"
            BatteryType.SODIUM_ION -> "外形接近锂电池，常见圆柱电芯或新型电池模组。"
            BatteryType.SEALED -> "常见为黑色方形外壳，多用于 UPS、安防和备用电源。"
            BatteryType.GEL -> "外形接近铅酸电池，常见深循环款，适合太阳能和储能场景。"
            BatteryType.FLOODED -> "顶部通常有加液盖，可维护，常见于汽车和深循环电池。"
            BatteryType.CUSTOM -> "外形不固定，常见热缩包、电池模组或金属外壳定制电池包。"
            BatteryType.AGM -> "外观像密封铅酸，常见于房车、摩托车和启动电池。"
        }
    }

    /**
     * 获取应用建议
     */
    fun getBatteryApplicationAdvice(batteryType: BatteryType): String {
        // Returns fixed text for each type covering usage scenarios and strengths. Like the other
        // two text functions, it needs an entry for every BatteryType.
        return when (batteryType) {
            BatteryType.LITHIUM -> "适用场景：便携式电子设备、电动工具、电动车辆、无人机等。优势是能量密度高、重量轻、无记忆效应。"
            BatteryType.LIFEPO4 -> "适用场景：家庭储能系统、电动汽车、太阳能储能、工业储能等。优势是安全性高、循环寿命长（2000-5000次）、性能稳定。"
            BatteryType.LMFP -> "适用场景：电动汽车、高性能储能系统等。优势是能量密度高于磷酸铁锂，同时保持较好的安全性能。"
            BatteryType.SODIUM_ION -> "适用场景：大规模储能系统、低成本应用场景等。优势是原材料丰富、成本潜力低，但目前技术还在发展中。"
            BatteryType.SEALED -> "适用场景：UPS不间断电源、应急照明系统、安防监控设备、小型备用电源等。优势是免维护、密封性好，适合室内使用。"
            BatteryType.GEL -> "适用场景：太阳能系统、风能储能、深循环应用、海洋设备、高温环境等。优势是深循环性能好，耐高温，适合频繁充放电。"
            BatteryType.FLOODED -> "适用场景：高尔夫球车、叉车、大型备用电源、电信基站等。优势是成本低、容量大，但需要定期维护和加水。"
            BatteryType.CUSTOM -> "适用场景：根据实际需求定制。建议根据具体应用场景选择合适的电池类型和配置参数。"
            BatteryType.AGM -> "适用场景：房车、船舶、摩托车、高性能汽车启动电池等。优势是抗震性好、可任意角度安装、内阻低、大电流放电性能好。"
        }
    }
}
