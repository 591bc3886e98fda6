/*
 * Implements a recorder provider whose scan and connect operations both fail with
 * UnsupportedRecorderOperation, so callers receive errors rather than devices or sessions.
 */
package dev.recorder.plaud

import dev.recorder.device.DeviceReference
import dev.recorder.device.DiscoveredRecorder
import dev.recorder.device.RecorderProvider
import dev.recorder.device.RecorderSession
import dev.recorder.device.UnsupportedRecorderOperation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PlaudRecorderProvider : RecorderProvider {
    override val providerId: String = "plaud"

    /**
     * The exception is thrown only when the returned flow is collected, not when scanDevices is
     * called.
     */
    override fun scanDevices(): Flow<DiscoveredRecorder> = flow {
        throw UnsupportedRecorderOperation(
            "PLAUD-Modell und SDK-Zugang müssen zuerst geprüft werden.",
        )
    }

    override suspend fun connect(device: DeviceReference): RecorderSession {
        // Throws as soon as it is called, for any device.
        throw UnsupportedRecorderOperation("PLAUD ist in Phase 1 noch nicht angebunden.")
    }
}
