/*
 * Copies every emitted list of recordings into the model's state, replacing the previous list
 * whole rather than merging it.
 */
package dev.recorder.app

import dev.recorder.data.RecordingEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecordingsCollector(private val model: RecorderViewModel) : FlowCollector<List<RecordingEntity>> {
    override suspend fun emit(value: List<RecordingEntity>) { model.mutable.update { it.copy(recordings = value) } }
}
