// A plain stand-in for the BSC201P Bluetooth LE solar charge controller (no machine here has one), for tests
// and for the host's start of the app under Robolectric. Not part of the app: it plays the device through
// Robolectric's Bluetooth shadows (advertising to BluetoothLeScanner, a GATT table for connectGatt, answers to
// TX writes as RX notifications) and computes every answer of the controller protocol from its own state.
package com.example.ble_demo.standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ChargeControllerStandIn(val context: Context, val address: String = "C0:FF:EE:00:20:01", val name: String = "BSC201P",
                              val rssi: Int = -60) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val TX_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val RX_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val CHUNK = 180                                  // bytes per notification (a real MTU's payload)
        private val BAT_DEFAULTS = linkedMapOf("TYPE" to "2", "SV" to "AUTO", "NV" to "12.8", "FCV" to "14.6", "ABS" to "90",
            "FLV" to "13.2", "FRV" to "12.8", "BSV" to "10.0", "FULL" to "14.6", "OVP" to "14.8", "OVR" to "14.2", "LVD" to "10.0",
            "LVR" to "12.0", "EQV" to "0.0", "EQD" to "0", "EQP" to "0", "TC" to "0.000", "SSD" to "3", "PTC" to "0.20", "MCC" to "20.0")
        private val LOAD_DEFAULTS = linkedMapOf("MODE" to "2", "ON" to "12.6", "OFF" to "11.7", "DLY" to "10000", "PROT" to "1",
            "LVD" to "10.8", "LVR" to "12.6", "LVDLY" to "5000", "ULV" to "8.8", "OC" to "20.0", "OCDLY" to "1000", "OT" to "75",
            "OTR" to "65", "SEGS" to "1:0830:60:0:1200:30:0:0000:0:0:0000:0")
        private val LITHIUM_TYPES = setOf(2, 4, 7, 8)         // LITHIUM, LIFEPO4, SODIUM_ION, LMFP
        private val WOBBLE = intArrayOf(0, 1, 2, 1, 0, -1, -2, -1)
        private const val VOLT_POINTS = 96                     // 48 h at one point per 30 min
        private const val LOG_MAX = 200
        private const val HW = "1.0"
        private const val SW = "2.2.10"
        private const val THR_DEFAULT_MA = 200
    }

    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val bootMs = SystemClock.uptimeMillis()
    private var on = false
    private var advert: ScanResult? = null
    private val links = mutableListOf<Link>()
    private val received = mutableListOf<String>()

    /** Every command line received while switched on, in order. */
    val commands: List<String> get() = received
    var loadOn = false
    /** When set (e.g. "LOW_VOLTAGE"), LOAD_ON is refused with $LOAD_ERR,<it>. */
    var loadProtection: String? = null
    /** SETUP=1 in $CFG_BAT until the first accepted SET_BAT (and again after FACTORY_RESET). */
    var batterySetupRequired = true
    var batteryVoltage = 12.80f
    /** Stored battery settings (keys of $CFG_BAT but AV/DV/SETUP, which are derived) and load settings; tests may edit them. */
    val batterySettings: MutableMap<String, String> = LinkedHashMap(BAT_DEFAULTS)
    val loadSettings: MutableMap<String, String> = LinkedHashMap(LOAD_DEFAULTS)

    private var clockBase: Long? = null
    private var clockSetMs = 0L
    private var clockTzMin = 0
    private var clockSynced = false
    /** The device clock (epoch s, runs with Robolectric's clock); null until $SETTIME or a test sets it. */
    var clockEpochSec: Long?
        get() = clockBase?.plus((SystemClock.uptimeMillis() - clockSetMs) / 1000)
        set(v) { clockBase = v; clockSetMs = SystemClock.uptimeMillis(); clockSynced = false; if (v != null) seedHistory() }

    // ---------------------------------------------------------------- the radio side
    @Suppress("DEPRECATION")                                           // ScanResult's 4-argument constructor
    fun switchOn() {
        if (!on) log(7, 1)                                             // "powered on"
        on = true
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        val result = advert ?: ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        advert = result
        advertisedUuids(result).let { if (it.isEmpty()) it += ParcelUuid(SERVICE_UUID) }
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)                                  // for the next startScan
        for (scan in scanner.activeScans) {                            // and for scans already running
            val filters = scan.scanFilters()
            if (filters.isNullOrEmpty() || filters.any { it.matches(result) })
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        shadowOf(device).setGattConnectionInterceptor { gatt -> if (on) attach(gatt) }
    }

    /** The device goes silent: no advertising to running scans, no connections, no answers. */
    fun switchOff() {
        on = false
        // ShadowBluetoothLeScanner can't withdraw a queued result: drop the service UUID from its record so that
        // scans filtering on SERVICE_UUID stop matching it (an unfiltered scan still lists it; connecting gets nothing).
        advert?.let { advertisedUuids(it).clear() }
    }

    private fun advertisedUuids(r: ScanResult): MutableList<ParcelUuid> = r.scanRecord!!.serviceUuids

    private fun advertisement(): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE_UUID.leastSignificantBits).putLong(SERVICE_UUID.mostSignificantBits).array()
        val n = name.toByteArray()
        // Flags (3 bytes), the 128-bit service UUID list (18 bytes) and the complete name (2 bytes
        // plus its length) are joined here with no length check. A legacy BLE advertisement holds
        // at most 31 bytes, so a name over 8 bytes gives a record a real advertiser could not
        // send; the 7-byte default makes 30.
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((n.size + 1).toByte(), 0x09) + n
    }

    private fun attach(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val rx = BluetoothGattCharacteristic(RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        rx.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(tx); service.addCharacteristic(rx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(rx)
        val link = Link(gatt, shadow.gattCallback, rx)                 // the app's callback, set before the interceptor runs
        shadow.setGattCallback(link)
        links += link
        // Comes into range: notifyConnection (unlike simulateGattConnectionChange) marks the shadow connected, so the
        // app's gatt.disconnect() answers STATE_DISCONNECTED, and it reaches only this GATT, not older closed ones.
        main.post { if (on && !shadow.isClosed) shadow.notifyConnection(address) }
    }

    /** Sits between the shadow GATT and the app's callback: forwards everything, reads commands off TX writes. */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, val rx: BluetoothGattCharacteristic) : BluetoothGattCallback() {
        var notifying = false
        val buffer = StringBuilder()
        val alive get() = shadowOf(gatt).let { it.isConnected && !it.isClosed }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) { notifying = false; buffer.clear() }
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // take the bytes before the app's callback runs: it may write the next chunk from inside it
            if (ch.uuid == TX_UUID && status == BluetoothGatt.GATT_SUCCESS) written(this, shadowOf(g).latestWrittenBytes)
            app.onCharacteristicWrite(g, ch, status)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (d.uuid == CCCD_UUID && d.characteristic?.uuid == RX_UUID) notifying = shadowOf(g).latestWrittenBytes.let {
                it.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || it.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) }
            app.onDescriptorWrite(g, d, status)
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, ch)
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) = app.onCharacteristicChanged(g, ch, value)
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(g, ch, status)
        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) = app.onCharacteristicRead(g, ch, value, status)
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int, value: ByteArray) = app.onDescriptorRead(g, d, status, value)
        override fun onReadRemoteRssi(g: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(g, rssi, status)
        override fun onReliableWriteCompleted(g: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(g, status)
        override fun onDescriptorRead(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorRead(g, d, status)
        override fun onPhyUpdate(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(g, txPhy, rxPhy, status)
        override fun onPhyRead(g: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(g, txPhy, rxPhy, status)
        override fun onServiceChanged(g: BluetoothGatt) = app.onServiceChanged(g)

        fun notify(bytes: ByteArray) {
            if (!on || !notifying || !alive) return
            rx.value = bytes                                           // for apps that read the legacy value
            app.onCharacteristicChanged(gatt, rx, bytes)
        }
    }

    private fun written(link: Link, bytes: ByteArray?) {
        if (!on || bytes == null) { link.buffer.clear(); return }
        link.buffer.append(String(bytes, Charsets.UTF_8))
        while (true) {
            val end = link.buffer.indexOf("\n").takeIf { it >= 0 } ?: break
            val line = link.buffer.substring(0, end).trimEnd('\r')
            link.buffer.delete(0, end + 1)
            if (line.isBlank()) continue
            received += line
            send(listOf(link), answer(line))
        }
    }

    /** Each line + "\n" goes out as notifications of at most CHUNK bytes, posted to the main looper. */
    private fun send(to: List<Link>, lines: List<String>) {
        for (line in lines) {
            val b = (line + "\n").toByteArray(Charsets.UTF_8)
            // Every notification is cut at CHUNK bytes whatever MTU the app asked for, since
            // onMtuChanged is only forwarded. Over real BLE a notification carries at most ATT_MTU
            // minus 3 bytes, which is 20 at the default MTU of 23, so a device would send smaller
            // pieces until a larger MTU is agreed.
            for (i in b.indices step CHUNK) { val c = b.copyOfRange(i, min(b.size, i + CHUNK)); main.post { to.forEach { it.notify(c) } } }
        }
    }

    fun pushAlert(type: String, title: String, message: String) = send(links.toList(), listOf("\$ALERT,$type,$title,$message"))

    // ---------------------------------------------------------------- readings (they move a little per REALTIME)
    private var n = 0
    private var fixedPwm: Int? = null
    private var eqRunning = false
    private var thrMa = THR_DEFAULT_MA
    private var lastScanBest: Int? = null
    private var lastScanMpp: Float? = null
    private val w get() = WOBBLE[n % WOBBLE.size]
    private val sv get() = 18.5f + 0.05f * w
    private val si get() = 5.2f + 0.04f * w
    private val duty get() = fixedPwm ?: 92
    private val ci get() = si * duty / 100f
    private val lv get() = batteryVoltage - 0.1f
    private val li get() = if (loadOn) 2.1f + 0.02f * w else 0f
    private val temp get() = 25.5f + 0.1f * w
    private fun bat(k: String) = batterySettings[k]?.toFloatOrNull() ?: BAT_DEFAULTS[k]?.toFloatOrNull() ?: 0f
    private fun f(x: Number, d: Int) = String.format(Locale.US, "%.${d}f", x.toDouble())
    private fun now() = SystemClock.uptimeMillis()
    private fun deviceTime() = clockEpochSec ?: ((now() - bootMs) / 1000)    // < 2020 while the clock is unset

    private fun realtime(): String {
        accrue()
        n++
        val step = if (ci * batteryVoltage > lv * li) 0.01f else -0.01f   // charging wins over the load, or not
        if (batteryVoltage + step in bat("LVD")..bat("FCV")) batteryVoltage += step
        addVoltPoint()
        val bv = batteryVoltage; val lvd = bat("LVD"); val fcv = bat("FCV")
        val soc = ((bv - lvd) / (fcv - lvd) * 100).roundToInt().coerceIn(0, 100)
        val bs = when { bv >= bat("OVP") -> "OVERVOLTAGE"; bv < lvd -> "UNDERVOLTAGE"; bv < bat("LVR") -> "LOW"; else -> "NORMAL" }
        val cs = when { eqRunning -> "EQUALIZATION"; bv >= bat("OVP") -> "PROTECTION"; bv >= fcv - 0.05f -> "ABSORPTION"; else -> "BULK" }
        return "\$REALTIME,BV=${f(bv, 2)},CI=${f(ci, 2)},CP=${f(bv * ci, 1)},SOC=$soc,BS=$bs,CS=$cs,CE=${if (bv < bat("OVP")) 1 else 0}," +
            "PS=${loadProtection ?: "NONE"},SV=${f(sv, 2)},SI=${f(si, 2)},SP=${f(sv * si, 1)},LV=${f(lv, 2)},LI=${f(li, 2)}," +
            "LP=${f(lv * li, 1)},LS=${if (loadOn) "ON" else "OFF"},LE=${if (loadOn) 1 else 0},USB=${if (loadOn) "ON" else "OFF"},T=${f(temp, 1)}," +
            "EQ=${if (eqRunning) "RUNNING" else "IDLE"}"
    }

    // ---------------------------------------------------------------- statistics, history, log
    private class Rec(var ah: Double = 0.0, var gen: Double = 0.0, var vMax: Int = 0, var vMin: Int = 0, var iBat: Int = 0, var iLoad: Int = 0, var con: Double = 0.0)
    private class Pt(val ts: Long, val mv: Int, val ma: Int, val pwm: Int)
    private class Entry(val ts: Long, val type: Int, val value: Int, val summary: Int)
    private val days = sortedMapOf<Long, Rec>()                      // key: start of the local day / month, epoch s
    private val months = sortedMapOf<Long, Rec>()
    private val volt = ArrayDeque<Pt>()
    private val logEntries = mutableListOf<Entry>()
    private var lastAccrueMs = bootMs
    private var tGen = 0.0; private var tCon = 0.0; private var cAh = 0.0; private var dAh = 0.0; private var iGen = 0.0; private var iCon = 0.0
    private var seeded = false

    /** Appends a log entry (type codes as the app's translateLogEvent: 13 battery params, 14/15 load on/off, 23 capacity test, ...). */
    fun log(type: Int, value: Int) = addLog(type, value, 0)
    private fun addLog(type: Int, value: Int, summary: Int) {
        logEntries += Entry(deviceTime(), type, value, summary)
        if (logEntries.size > LOG_MAX) logEntries.removeAt(0)
    }

    private fun localDay() = Math.floorDiv(clockEpochSec!! + clockTzMin * 60L, 86400L)
    private fun startOfDay(epochDay: Long) = epochDay * 86400 - clockTzMin * 60L
    private fun monthOf(epochDay: Long) = LocalDate.ofEpochDay(epochDay).withDayOfMonth(1)
    private fun todayRec() = days.getOrPut(startOfDay(localDay())) { Rec() }
    private fun monthRec() = months.getOrPut(startOfDay(monthOf(localDay()).toEpochDay())) { Rec() }

    /** Energy since the last accrual at the readings of that time (power x elapsed Robolectric time). */
    private fun accrue() {
        val h = (now() - lastAccrueMs) / 3_600_000.0
        lastAccrueMs = now()
        if (h <= 0) return
        val gen = sv * si * h; val con = lv * li * h
        tGen += gen; tCon += con; cAh += ci * h; dAh += li * h
        if (clockEpochSec == null) { iGen += gen; iCon += con; return }
        for (r in listOf(todayRec(), monthRec())) { r.gen += gen; r.con += con; r.ah += ci * h; touch(r) }
    }

    private fun touch(r: Rec) {
        val mv = (batteryVoltage * 1000).roundToInt()
        r.vMax = max(r.vMax, mv); r.vMin = if (r.vMin == 0) mv else min(r.vMin, mv)
        r.iBat = max(r.iBat, (ci * 10).roundToInt()); r.iLoad = max(r.iLoad, (li * 10).roundToInt())
    }

    /** The days and months before the clock was first known: a deterministic function of the date. */
    private fun seedHistory() {
        if (seeded) return
        seeded = true
        fun past(key: Long, len: Int) = (280.0 + 35 * Math.floorMod(key, 7L)).let { g ->
            Rec(g * len / 13.2, g * len, 14400 + 10 * Math.floorMod(key, 5L).toInt(), 12100 + 20 * Math.floorMod(key, 4L).toInt(), 52, 21, g * len * 0.45) }
        val today = localDay()
        for (k in 6 downTo 1) days[startOfDay(today - k)] = past(today - k, 1)
        for (k in 11L downTo 1L) monthOf(today).minusMonths(k).toEpochDay().let { months[startOfDay(it)] = past(it, 30) }
    }

    private fun clearStats() {
        accrue(); tGen = 0.0; tCon = 0.0; cAh = 0.0; dAh = 0.0; iGen = 0.0; iCon = 0.0; days.clear(); months.clear()
    }

    private fun records(m: Map<Long, Rec>) = m.entries.joinToString(";") { (ts, r) ->
        "$ts:${(r.ah * 10).roundToInt()}:${r.gen.roundToInt()}:${r.vMax}:${r.vMin}:${r.iBat}:${r.iLoad}:${r.con.roundToInt()}" }

    private fun energy(): String {
        accrue()
        val today = if (clockEpochSec != null) days[startOfDay(localDay())] else null
        return "\$ENERGY,GEN=${f(tGen, 1)},CON=${f(tCon, 1)},CAH=${f(cAh, 2)},DAH=${f(dAh, 2)},TGEN=${f(today?.gen ?: 0.0, 1)}," +
            "TCON=${f(today?.con ?: 0.0, 1)},TV=${if (clockEpochSec != null) 1 else 0},IGEN=${f(iGen, 1)},ICON=${f(iCon, 1)}"
    }

    private fun addVoltPoint() {
        volt.addLast(Pt(deviceTime(), (batteryVoltage * 1000).roundToInt(), (ci * 1000).roundToInt(), duty))
        while (volt.size > VOLT_POINTS) volt.removeFirst()
    }

    private fun voltPages(): List<String> {
        val pages = volt.chunked(8).ifEmpty { listOf(emptyList()) }
        return pages.mapIndexed { i, pts -> "\$BATTERY,${i + 1},${pages.size}," + pts.joinToString(";") { "${it.ts}:${it.mv}:${it.ma}:${it.pwm}" } }
    }

    // ---------------------------------------------------------------- capacity test
    private var capState = "IDLE"
    private var capAh = 0f
    private var capCap = 0f
    private var capStartMs = 0L
    private var capDur = 0L
    private val capPts = mutableListOf<String>()

    private fun captest(sub: String): List<String>? {
        fun point() { capPts += "${f(capAh, 2)}:${f(batteryVoltage, 2)}:0" }          // phase 0 = discharge
        fun end(state: String, status: Int) { capState = state; capCap = capAh; capDur = (now() - capStartMs) / 1000; addLog(23, status, 1) }
        when (sub) {
            "START" -> if (loadProtection != null) { capState = "ERROR"; addLog(23, 6, 1) } else {
                capState = "DISCHARGING"; capAh = 0f; capCap = 0f; capPts.clear(); capStartMs = now(); point(); log(23, 1) }
            "STOP" -> if (capState == "DISCHARGING") end("IDLE", 2)
            "STATUS" -> if (capState == "DISCHARGING") {
                capAh += 0.25f; batteryVoltage -= 0.02f; point()
                if (batteryVoltage <= bat("LVD")) end("COMPLETED", 5)
            }
            else -> return null
        }
        val dur = if (capState == "DISCHARGING") (now() - capStartMs) / 1000 else capDur
        val warn = loadProtection ?: "NONE"
        return listOf("\$CAPTEST,STATE=$capState,AH=${f(capAh, 2)},CAP=${f(capCap, 2)},DUR=$dur,PTS=${capPts.size},WARN=$warn") +
            (if (capPts.isEmpty()) emptyList() else listOf("\$CAPTEST_PTS," + capPts.joinToString(";")))
    }

    // ---------------------------------------------------------------- the panel's I-V curve (PWM scan, MPPT)
    private fun panelAt(pwm: Int): FloatArray {       // pwm, solar V, solar W, battery V, battery W
        val v = 22.0f - (22.0f - batteryVoltage - 0.6f) * pwm / 100f  // Voc 22 V, pulled toward the battery as duty rises
        val i = 5.8f * (1 - exp((v - 22.0f) / 1.5f))                   // Isc 5.8 A: gives SI 5.2 A at SV 18.5 V
        return floatArrayOf(pwm.toFloat(), v, v * i, batteryVoltage, batteryVoltage * i * pwm / 100f)
    }
    private fun mpp() = (10..100 step 10).map(::panelAt).maxBy { it[2] }

    private fun pwmScan(): List<String> {
        val samples = (10..100 step 10).map(::panelAt)
        val best = mpp()
        lastScanBest = best[0].toInt(); lastScanMpp = best[2]
        return listOf("\$PWM_SCAN,START") +
            samples.map { "\$PWM_SCAN,SAMPLE,${it[0].toInt()},${f(it[1], 2)},${f(it[2], 1)},${f(it[3], 2)},${f(it[4], 1)}" } +
            "\$PWM_SCAN,DONE,${best[0].toInt()},${f(best[4], 1)},${f(best[2], 1)}"
    }

    private fun mppt(): String {
        val sp = sv * si; val cp = batteryVoltage * ci; val peak = lastScanMpp ?: mpp()[2]
        return "\$MPPT,ALG=P&O,TYPE=${if (name.endsWith("M")) "BUCK" else "PWM_DIRECT"},ST=${if (sp > 1) "RUNNING" else "IDLE"}," +
            "DIR=${if (n % 2 == 0) "INC" else "DEC"},OSC=${n % 5},STB=5,EFF=${f(cp / sp * 100, 1)},GAIN=${f(max(0f, (peak / sp - 1) * 100), 1)}," +
            "PWM=$duty,MODE=${if (fixedPwm != null) "FIXED" else if (name.endsWith("M")) "LOAD_AWARE" else "DIRECT"},RUN=SOLAR,CP=${f(cp, 1)},LP=${f(peak, 1)},SBP=0.0," +
            "LPWM=${lastScanBest ?: duty},DT=500"
    }

    // ---------------------------------------------------------------- settings
    private fun cfgBat(): String {
        val sv = batterySettings["SV"] ?: "AUTO"
        val dv = sv.toIntOrNull() ?: if (batteryVoltage > 18f) 24 else 12
        val av = if (sv == "AUTO") "A$dv" else sv
        val kv = batterySettings.flatMap { (k, v) -> if (k == "SV") listOf("SV=$v", "AV=$av", "DV=$dv") else listOf("$k=$v") }
        return "\$CFG_BAT," + (kv + "SETUP=${if (batterySetupRequired) 1 else 0}").joinToString(",")
    }

    /** Checks every KEY=VALUE first, then stores them all (values in the default's number of decimals); returns an $ERR or null. */
    private fun store(cmd: String, target: MutableMap<String, String>, defaults: Map<String, String>, items: List<String>, skip: Set<String>): String? {
        if (items.isEmpty()) return "\$ERR,$cmd,NO_DATA"
        val new = LinkedHashMap(target)
        for (item in items) {
            val k = item.substringBefore('=').trim(); val v = item.substringAfter('=', "").trim()
            if (k in skip) continue
            val def = defaults[k] ?: return "\$ERR,$cmd,BAD_KEY,$k"
            new[k] = normalize(k, def, v) ?: return "\$ERR,$cmd,BAD_VALUE,$k"
        }
        val bad = when (cmd) {
            "SET_BAT" -> when { new["TYPE"]!!.toInt() !in 0..8 -> "TYPE"; new["LVR"]!!.toFloat() <= new["LVD"]!!.toFloat() -> "LVR"
                new["OVP"]!!.toFloat() < new["FCV"]!!.toFloat() -> "OVP"; else -> null }
            else -> when { new["MODE"]!!.toInt() !in 0..3 -> "MODE"; new["OFF"]!!.toFloat() >= new["ON"]!!.toFloat() -> "OFF"; else -> null }
        }
        if (bad != null) return "\$ERR,$cmd,RANGE,$bad"
        target.putAll(new)
        return null
    }

    private fun normalize(k: String, def: String, v: String): String? = when (k) {
        "SV" -> v.uppercase().takeIf { it in setOf("AUTO", "12", "24", "36", "48") }
        "SEGS" -> v.takeIf { s -> s.split(':').let { p -> p.size % 3 == 0 && p.all { it.isNotEmpty() && it.all(Char::isDigit) } } }
        // TC (temperature compensation, V/°C) is signed: negative for every lead-acid battery
        else -> v.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 || k == "TC" }?.let { x ->
            val d = def.substringAfter('.', "").length
            if (d == 0 && x.stripTrailingZeros().scale() > 0) null else x.setScale(d, RoundingMode.HALF_UP).toPlainString() }
    }

    private fun cfg(sub: String, args: List<String>): List<String>? = when {
        sub == "GET_BAT" -> listOf(cfgBat())
        sub == "GET_LOAD" -> listOf("\$CFG_LOAD," + loadSettings.entries.joinToString(",") { "${it.key}=${it.value}" })
        sub == "SET_BAT" -> listOf(store(sub, batterySettings, BAT_DEFAULTS, args, setOf("AV", "DV", "SETUP"))
            ?: "\$OK,SET_BAT".also { batterySetupRequired = false; addLog(13, bat("TYPE").toInt(), 0) })
        sub == "SET_LOAD" -> listOf(store(sub, loadSettings, LOAD_DEFAULTS, args, emptySet())
            ?: "\$OK,SET_LOAD".also { addLog(24, loadSettings["MODE"]!!.toInt(), 0) })
        sub == "FACTORY_RESET" -> {
            batterySettings.clear(); batterySettings.putAll(BAT_DEFAULTS); loadSettings.clear(); loadSettings.putAll(LOAD_DEFAULTS)
            logEntries.clear(); clearStats(); batterySetupRequired = true; thrMa = THR_DEFAULT_MA; fixedPwm = null; eqRunning = false
            listOf("\$OK,FACTORY_RESET")
        }
        sub == "GET_CURRENT_THR" -> listOf("\$CURRENT_THR,$thrMa")
        sub.startsWith("SET_CURRENT_THR:") -> listOf(sub.substringAfter(':').toFloatOrNull()?.takeIf { it >= 0 }
            ?.let { thrMa = (it * 1000).roundToInt(); "\$CURRENT_THR,$thrMa" } ?: "\$ERR,SET_CURRENT_THR,BAD_VALUE")
        else -> null
    }

    // ---------------------------------------------------------------- the command table
    private fun answer(line: String): List<String> {
        val p = line.split(',')
        val sub = p.getOrElse(1) { "" }
        val one = p.size == 2
        return when {
            line == "LOAD_ON" -> if (loadProtection != null) listOf("\$LOAD_ERR,$loadProtection") else {
                if (!loadOn) log(14, 0); loadOn = true; listOf("\$OK,LOAD_ON", realtime()) }
            line == "LOAD_OFF" -> { if (loadOn) log(15, 0); loadOn = false; listOf("\$OK,LOAD_OFF", realtime()) }
            p[0] == "\$QUERY" && one -> when (sub) {
                "REALTIME" -> listOf(realtime())
                "ENERGY" -> listOf(energy())
                "DAILY7" -> { accrue(); listOf("\$DAILY7," + records(days.tailMap(days.keys.elementAtOrElse(days.size - 7) { Long.MIN_VALUE }))) }
                "MONTHLY12" -> { accrue(); listOf("\$MONTHLY12," + records(months.tailMap(months.keys.elementAtOrElse(months.size - 12) { Long.MIN_VALUE }))) }
                "VOLT48H" -> voltPages()
                "MPPT" -> listOf(mppt())
                else -> null
            }
            line == "\$CLEAR,VOLT48H" -> { volt.clear(); listOf("\$OK,CLEAR_VOLT48H") }
            line == "\$GET,VERSION" -> listOf("\$VERSION,MODEL=$name,PID=0x${name.filter(Char::isDigit)}${if (name.endsWith("M")) 2 else 1}," +
                "HW=$HW,SW=$SW,ADC=CS1237")
            line == "\$GETDATETIME" -> listOf(clockEpochSec?.let { "\$DATETIME,TS=$it,TZ=$clockTzMin,SYNC=${if (clockSynced) 1 else 0}" }
                ?: "\$ERR,GETDATETIME,NOT_READY")
            p[0] == "\$SETTIME" -> {
                val kv = p.drop(1).associate { it.substringBefore('=') to it.substringAfter('=', "") }
                val ts = kv["TS"]?.toLongOrNull(); val tz = kv["TZ"]?.toIntOrNull() ?: 0
                if (ts == null) listOf("\$ERR,SETTIME,BAD_VALUE") else {
                    clockTzMin = tz; accrue(); clockEpochSec = ts; clockSynced = true; listOf("\$OK,SETTIME") }
            }
            p[0] == "\$CFG" -> cfg(sub, p.drop(2))
            p[0] == "\$STATS" && one -> when (sub) {
                "HOURLY" -> { accrue(); addVoltPoint(); listOf("\$OK,STATS_HOURLY") }
                "DAILY", "MONTHLY" -> if (clockEpochSec == null) listOf("\$ERR,STATS_$sub,NOT_READY") else {
                    accrue(); touch(if (sub == "DAILY") todayRec() else monthRec()); listOf("\$OK,STATS_$sub") }
                "CLEAR" -> { clearStats(); listOf("\$OK,STATS_CLEAR") }
                else -> null
            }
            p[0] == "\$LOG" -> when {
                line == "\$LOG,GET_COUNT" -> listOf("\$LOG_COUNT,${logEntries.size}")
                line == "\$LOG,CLEAR" -> { logEntries.clear(); listOf("\$OK,LOG_CLEAR") }
                sub == "GET_DATA" && p.size == 3 -> p[2].toIntOrNull()?.takeIf { it >= 0 }?.let { start ->
                    listOf("\$LOG_DATA," + logEntries.withIndex().drop(start).take(10)
                        .joinToString(";") { (i, e) -> "$i,${e.ts},${e.type},${e.value},${e.summary}" })
                } ?: listOf("\$ERR,GET_DATA,BAD_VALUE")
                else -> null
            }
            p[0] == "\$CAPTEST" && one -> captest(sub)
            p[0] == "\$EQ" && one -> when (sub) {
                "START" -> listOf(when {
                    bat("TYPE").toInt() in LITHIUM_TYPES -> "\$EQ_RESULT,FAIL,LITHIUM_TYPE"
                    bat("EQV") <= 0f -> "\$EQ_RESULT,FAIL,EQV_NOT_SET"
                    else -> { eqRunning = true; "\$EQ_RESULT,OK,STARTED EQV=${batterySettings["EQV"]} EQD=${batterySettings["EQD"]}" }
                })
                "STOP" -> { eqRunning = false; listOf("\$EQ_RESULT,OK,STOPPED") }
                else -> null
            }
            p[0] == "\$DEBUG" -> when {
                line == "\$DEBUG,PWM_SCAN" -> pwmScan()
                sub == "SET_PWM" && p.size == 3 -> listOf(p[2].toIntOrNull()?.takeIf { it in 0..100 }
                    ?.let { fixedPwm = it; "\$FIXED_PWM,1,$it" } ?: "\$ERR,SET_PWM,RANGE")
                line == "\$DEBUG,CLEAR_PWM" -> { fixedPwm = null; listOf("\$FIXED_PWM,0,0") }
                line == "\$DEBUG,ADC5" -> listOf("\$DEBUG_ADC5,VBAT=${(batteryVoltage * 1000).roundToInt()},VPV=${(sv * 1000).roundToInt()}," +
                    "ICHG=${(ci * 1000).roundToInt()},ILOAD=${(li * 1000).roundToInt()},TEMP=${f(temp, 1)}")
                line == "\$DEBUG,CALXY10" -> listOf("\$CALXY10," + (0 until 10).joinToString(",") { i ->   // raw ADC code -> mV
                    val x = 400 * (i + 1); "X$i=$x,Y$i=${(x * 4.883f + 12).roundToInt()}" })
                sub == "FRAME" && p.size >= 3 -> line.split(',', limit = 4).let { q ->
                    val len = q.getOrElse(3) { "" }.length; listOf("\$FRAME,OK,$len,$len,${q[2]}") }
                else -> null
            }
            line == "\$MPPT_TEST,START" -> mpp().let { b ->
                listOf("\$MPPT_TEST,RUN=1,REM=30,V=${f(b[1], 2)},I=${f(b[2] / b[1], 2)},P=${f(b[2], 1)},PWM=${b[0].toInt()}") }
            else -> null
        } ?: listOf("\$ERR,${p[0].removePrefix("$")},UNKNOWN_CMD" + (if (p.size > 1) ",$sub" else ""))
    }
}
