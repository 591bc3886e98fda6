/*
 * Wraps an Android BLE scan as a cold Flow: collecting starts a low-latency scan, each
 * advertisement becomes a DiscoveredRecorder, and cancelling the collector stops the scan.
 */
package dev.recorder.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import dev.recorder.device.DeviceReference
import dev.recorder.device.DiscoveredRecorder

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@SuppressLint("MissingPermission")
class BleDiscovery(context: Context) {
    private val manager = context.getSystemService(BluetoothManager::class.java)
    fun scan(): Flow<DiscoveredRecorder> = callbackFlow {
        // Missing Bluetooth, a disabled adapter or no LE scanner fails the flow with an exception
        // before any scan starts.
        val adapter = manager?.adapter ?: error("Dieses Gerät unterstützt kein Bluetooth.")
        if (!adapter.isEnabled) error("Bitte Bluetooth einschalten.")
        val scanner = adapter.bluetoothLeScanner ?: error("BLE-Scanner nicht verfügbar.")
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Every result is sent, so a device that advertises again appears again, and
                // trySend drops results when the buffer is full.
                trySend(DiscoveredRecorder(DeviceReference("unidentified-ble", result.device.address), result.scanRecord?.deviceName ?: "Unbekanntes BLE-Gerät", result.rssi))
            }
            // A scan failure ends collection with this exception and runs the awaitClose cleanup.
            override fun onScanFailed(errorCode: Int) { close(IllegalStateException("BLE-Scan fehlgeschlagen (Code $errorCode).")) }
        }
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
        // Keeps the producer open until cancellation or close, and ignores any failure from
        // stopScan.
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }
}
