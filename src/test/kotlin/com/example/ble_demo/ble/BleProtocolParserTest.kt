/*
 * Feeds single protocol lines to BleProtocolParser and checks where each answer ends up: the
 * shared BluetoothSolarData flow, the attached SolarControllerViewModel, a callback, or a command
 * sent back. The parser's log and send sinks are captured in plain lists, so each test reads all
 * effects as soon as parseLine returns.
 */
package com.example.ble_demo.ble

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.SystemVoltage
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleProtocolParserTest {
    /**
     * JUnit builds a new instance per test, so the flow, the lists, the parser and the view model
     * start fresh each time.
     */
    private val data = MutableStateFlow(BluetoothSolarData())
    private val logs = mutableListOf<String>()
    private val sent = mutableListOf<String>()
    private val parser = BleProtocolParser(data, { logs += it }, { sent += it })
    private val vm = SolarControllerViewModel(ApplicationProvider.getApplicationContext<Application>())
        .also { parser.solarViewModel = it }

    @Test fun errAnswersUseTheInnermostError() {
        val failed = mutableListOf<Pair<String, String>>()
        var notReady = 0
        parser.onConfigSaveFailed = { cmd, code -> failed += cmd to code }
        parser.onGetDateTimeNotReady = { notReady++ }
        // A nested error is reported by its innermost command and code, so SETADC RANGE is
        // reported and SETTINGS FAIL is not; in the SET_BAT line the trailing FCV is not part of
        // the pair.
        parser.parseLine("\$ERR,SETTINGS,FAIL,\$ERR,SETADC,RANGE")
        parser.parseLine("\$ERR,SET_BAT,RANGE,FCV")
        // NOT_READY for GETDATETIME goes to its own callback, not to onConfigSaveFailed.
        parser.parseLine("\$ERR,GETDATETIME,NOT_READY")
        parser.parseLine("\$ERR,SETADC")  // too short: ignored
        assertEquals(listOf("SETADC" to "RANGE", "SET_BAT" to "RANGE"), failed)
        assertEquals(1, notReady)
        assertTrue(logs.any { "\$ERR,SETADC" in it })
    }

    @Test fun deviceTimeAndTimestamps() {
        // Seconds are scaled to milliseconds, values already in milliseconds pass unchanged, a
        // small positive value is still treated as seconds, and a negative value becomes 0.
        assertEquals(1_700_000_000_000L, parser.validateAndConvertTimestamp(1_700_000_000L))
        assertEquals(1_700_000_000_123L, parser.validateAndConvertTimestamp(1_700_000_000_123L))
        assertEquals(123_456_789_000L, parser.validateAndConvertTimestamp(123_456_789L))
        assertEquals(0L, parser.validateAndConvertTimestamp(-5L))
        // TZ is in minutes, so -330 is 5 h 30 min behind, giving UTC-05:30; TS is stored both raw
        // and in milliseconds, and SYNC=1 reads as SYNCED.
        parser.parseLine("\$DATETIME,TS=1700000000,TZ=-330,SYNC=1")
        assertEquals(1_700_000_000_000L, data.value.deviceTime)
        assertEquals(1_700_000_000L, data.value.rawDeviceTime)
        assertEquals("UTC-05:30", data.value.timeZone)
        assertEquals("SYNCED", data.value.timeSyncStatus)
        // An acknowledged SETTIME makes the parser send QUERY,ENERGY exactly once and also ask for
        // GETDATETIME.
        parser.parseLine("\$OK,SETTIME")
        assertEquals(listOf("\$QUERY,ENERGY"), sent.filter { it == "\$QUERY,ENERGY" })
        assertTrue("\$GETDATETIME" in sent)
    }

    @Test fun batteryConfigVoltageModesAndSetupFlag() {
        val detected = mutableListOf<SystemVoltage>()
        parser.onActiveVoltageDetected = { detected += it }
        // SETUP=1 sets both the received and required setup flags, and an auto active voltage
        // fires no onActiveVoltageDetected.
        parser.parseLine("\$CFG_BAT,TYPE=4,SV=24,AV=A24,DV=24,FCV=28.8,SETUP=1")
        assertEquals("Auto", data.value.batteryConfiguredSystemVoltage)   // an auto active voltage wins over SV
        assertEquals("Auto24V", data.value.batteryActiveSystemVoltage)
        assertTrue(data.value.batteryConfigReceived && data.value.batterySetupFlagReceived && data.value.batterySetupRequired)
        assertTrue(detected.isEmpty())
        // TYPE may wrap its number in parentheses after a name; without SETUP the received flag
        // clears, and the fixed AV=12 reports V12.
        parser.parseLine("\$CFG_BAT,TYPE=LiFePO4(4),SV=12,AV=12")
        assertEquals("12V", data.value.batteryConfiguredSystemVoltage)
        assertEquals(4, data.value.batteryType)
        assertFalse(data.value.batterySetupFlagReceived)
        assertEquals(listOf(SystemVoltage.V12), detected)
        // parseKeyValuePairs splits each item at its first equals sign, drops items without one,
        // and lets a later duplicate key overwrite an earlier one.
        assertEquals(mapOf("K" to "a=b", "X" to "2"), parser.parseKeyValuePairs("K=a=b,junk,X=1,X=2"))
    }

    @Test fun loadConfigSegments() {
        // SEGS is read in groups of three, enabled:start:duration: segment 0 is 1, 0830, 60;
        // segment 1 is 0, 1200, 30; segment 2 is 1, 123, 15; and segment 3 is absent.
        parser.parseLine("\$CFG_LOAD,MODE=3,ON=12.6,SEGS=1:0830:60:0:1200:30:1:123:15")
        val d = data.value
        assertEquals(3, d.loadControlMode)
        assertTrue(d.loadTimerSeg0Enabled)
        assertEquals("08:30", d.loadTimerSeg0Start)
        assertEquals(60, d.loadTimerSeg0Duration)
        assertFalse(d.loadTimerSeg1Enabled)
        assertEquals("00:00", d.loadTimerSeg2Start)   // a start that isn't 4 digits
        assertFalse(d.loadTimerSeg3Enabled)          // missing
    }

    @Test fun malformedAndUnknownLinesKeepTheRecord() {
        parser.parseLine("\$REALTIME,BV=12.5,SOC=80,LS=PROTECTED_OC")
        // An unparsable or empty value leaves the earlier field in place; LS=PROTECTED_OC maps to
        // OVERCURRENT.
        parser.parseLine("\$REALTIME,BV=abc,SOC=")
        assertEquals(12.5f, data.value.batteryVoltage)
        assertEquals(80, data.value.batterySoc)
        assertEquals(LoadProtectionType.OVERCURRENT, data.value.loadProtectionError)
        parser.parseLine("hello")
        // The garbage and short records are skipped. Of the two full records, the view model lists
        // the earlier timestamp first, and the third field is generation, hence 9 then 2.
        parser.parseLine("\$DAILY7,garbage;1700000000:1:2:3:4:5:6:7;1690000000:1:9:3:4:5:6:7;1:2")
        assertEquals(listOf(9f, 2f), vm.dailyRecords.value.map { it.generationWh })
        assertTrue(logs.any { "hello" in it })
    }

    @Test fun voltHistoryIsHandedOnWhenTheLastPageArrives() {
        // BATTERY carries a page number, a page count and points; nothing reaches the view model
        // until the last page arrives, and then both pages are handed on together.
        parser.parseLine("\$BATTERY,1,2,1700000000:12800:1500:40;100:12700:0:0")
        assertTrue(vm.voltHistoryPoints.value.isEmpty())
        parser.parseLine("\$BATTERY,2,2,1700003600:13100:2000:55")
        val points = vm.voltHistoryPoints.value
        assertEquals(3, points.size)
        assertEquals(12.8f, points[0].batteryVoltageV)
        assertFalse(points[1].timeValid)
        assertEquals(55f, points[2].pwmPercent)
    }

    @Test fun energyAndStatisticsGate() {
        parser.parseLine("\$ENERGY,GEN=120.5,CON=40,CAH=9.5,DAH=3,TGEN=12,TCON=4,TV=0,IGEN=5,ICON=0")
        assertEquals(120.5f, vm.capacityMeterData.value.generationWh)
        val gate = vm.statsValidityUiState.value
        // With TV=0 the gate blocks history and reports data recorded under invalid time.
        assertFalse(gate.isTimeValidForStats)
        assertTrue(gate.historyBlockedByUnsyncedTime && gate.hasInvalidTimeData)
        // A STATS_CLEAR acknowledgement empties the daily records and queries ENERGY again.
        parser.parseLine("\$OK,STATS_CLEAR")
        assertTrue(vm.dailyRecords.value.isEmpty())
        assertEquals("\$QUERY,ENERGY", sent.last())
    }

    @Test fun capacityTestPwmScanAndDebugAnswers() {
        parser.parseLine("\$CAPTEST,STATE=DISCHARGING,AH=1.5,CAP=0,DUR=60,PTS=2,WARN=NONE")
        parser.parseLine("\$CAPTEST_PTS,0.0:12.8:0;1.5:12.1:0;bad")
        assertEquals("DISCHARGING", vm.batteryTestStatus.value.state)
        assertEquals(listOf(0f, 1.5f), vm.batteryTestDataPoints.value.map { it.capacity })
        val samples = mutableListOf<PwmScanSample>()
        var done: Int? = null
        parser.onPwmScanSample = { samples += it }
        parser.onPwmScanDone = { best, _, _ -> done = best }
        // A SAMPLE line's first number is the PWM value, and DONE passes the best PWM first.
        parser.parseLine("\$PWM_SCAN,SAMPLE,40,18.2,50.1,12.9,48.0")
        parser.parseLine("\$PWM_SCAN,DONE,55,40.0,61.2")
        assertEquals(40, samples.single().pwm)
        assertEquals(55, done)
        var frame: Triple<Boolean, Int, Int>? = null
        parser.frameTestSendLength = 100
        parser.frameTestCallback = { ok, s, r, _ -> frame = Triple(ok, s, r) }
        // With frameTestSendLength 100, this answer fails despite its OK: the callback gets false,
        // 100 sent and 96 received.
        parser.parseLine("\$FRAME,OK,96,96,1")
        assertEquals(Triple(false, 100, 96), frame)
        parser.parseLine("\$FIXED_PWM,1,35")
        assertTrue(data.value.fixedPwmEnabled)
        assertEquals(35, data.value.fixedPwmValue)
        // The threshold stays null until a CURRENT_THR answer arrives.
        assertNull(data.value.currentDisplayThresholdMilliAmps)
        parser.parseLine("\$CURRENT_THR,50")
        assertEquals(50, data.value.currentDisplayThresholdMilliAmps)
    }
}
