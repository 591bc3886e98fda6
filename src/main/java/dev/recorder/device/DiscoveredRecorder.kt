/*
 * Scan result: a device reference with its name and signal strength.
 */
package dev.recorder.device

data class DiscoveredRecorder(
    val reference: DeviceReference,
    val name: String,
    val rssi: Int,
)
