/*
 * scanDevices streams found recorders; connect suspends until it returns a RecorderSession for
 * one.
 */
package dev.recorder.device

import kotlinx.coroutines.flow.Flow

interface RecorderProvider {
    val providerId: String

    fun scanDevices(): Flow<DiscoveredRecorder>

    suspend fun connect(device: DeviceReference): RecorderSession
}
