/*
 * Robolectric tests of the view model's Bluetooth LE scan, with results fed straight into the
 * shadow scanner's callbacks. They check that repeated adverts from one address update a single
 * entry and that the list is sorted by signal strength. They also check that a second scan() stops
 * the scan, and which messages appear when Bluetooth is off or absent.
 */
package dev.recorder.app

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Robolectric's Bluetooth shadows stand in for the radio.
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    private lateinit var model: RecorderViewModel
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before fun setUp() {
        initWorkManager()
        model = RecorderViewModel(app)
        model.settled()
    }

    private fun advertise(address: String, name: String?, rssi: Int) {
        // Builds one advertising structure: a length byte counting the type byte plus the name,
        // then type 0x09, the complete local name. "Rekorder A" is 10 bytes, so the length is 11;
        // no name gives an empty payload.
        val payload = name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: ByteArray(0)
        // parseFromBytes is not public API, so it is called by reflection.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, payload))
        val result = ScanResult(adapter.getRemoteDevice(address), record, rssi, 0L)
        // Every callback the scanner currently holds gets the result.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    @Test fun devicesListedOnceStrongestFirstAndSecondScanStops() {
        shadowOf(adapter).setEnabled(true)
        model.scan()
        assertTrue(model.settled().scanning)
        advertise("AA:BB:CC:00:00:01", "Rekorder A", -80)
        advertise("AA:BB:CC:00:00:02", null, -50)
        advertise("AA:BB:CC:00:00:01", "Rekorder A", -40)
        // The second advert from …01 raised its rssi from -80 to -40, putting it ahead of the -50
        // device.
        waitFor("two devices") { model.state.value.devices.size == 2 && model.state.value.devices[0].rssi == -40 }
        assertEquals(listOf("Rekorder A", "Unbekanntes BLE-Gerät"), model.state.value.devices.map { it.name })
        assertEquals("unidentified-ble", model.state.value.devices[0].reference.providerId)

        // Calling scan() while scanning stops the scan and removes its callback.
        model.scan()
        waitFor("the scan to stop") { !model.state.value.scanning }
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test fun bluetoothOffOrMissing() {
        shadowOf(adapter).setEnabled(false)
        model.scan()
        waitFor("the message") { model.state.value.message != null }
        assertEquals("Bitte Bluetooth einschalten.", model.state.value.message)
        assertFalse(model.state.value.scanning)

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // The message is cleared so that the wait below sees only the new one.
        model.clearMessage()
        model.scan()
        waitFor("the message") { model.state.value.message != null }
        assertEquals("Dieses Gerät unterstützt kein Bluetooth.", model.state.value.message)
    }
}
