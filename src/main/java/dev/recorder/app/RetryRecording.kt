/*
 * Puts a recording back in the local queue and triggers a sync, first asking the server to retry
 * when it failed there.
 */
package dev.recorder.app

import dev.recorder.data.RecordingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RetryRecording(
    private val item: RecordingEntity,
    private val model: RecorderViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Only a recording in ERROR that has a server id gets the server retry call; any other
        // recording is only requeued.
        if (item.processingState == "ERROR" && item.serverId != null) withContext(Dispatchers.IO) {
            model.graph.api.request(item.account, "/api/v1/recordings/${item.serverId}/retry", "POST")
        }
        // Requeue locally and clear the stored error.
        model.graph.database.recordings().updateIfActive(item.copy(processingState = "QUEUED", error = null))
        model.sync()
    }
}
