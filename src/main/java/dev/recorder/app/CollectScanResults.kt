/*
 * Keeps the model's list of scanned devices current, replacing any earlier entry with the same
 * reference and ordering the list by signal strength.
 */
package dev.recorder.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class CollectScanResults(
    private val model: RecorderViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.graph.ble.scan().collect { device ->
            model.mutable.update {
                // For example, devices at -70 and -50 plus a new reading of -60 for the -70 device
                // give [-50, -60].
                it.copy(devices = (it.devices.filterNot { old -> old.reference == device.reference } + device).sortedByDescending { d -> d.rssi })
            }
        }
    }
}
