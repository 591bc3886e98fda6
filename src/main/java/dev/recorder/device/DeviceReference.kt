/*
 * Pairs a providerId with an address to identify one device.
 */
package dev.recorder.device

data class DeviceReference(
    val providerId: String,
    val address: String,
)
