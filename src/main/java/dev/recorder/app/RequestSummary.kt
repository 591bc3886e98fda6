/*
 * Asks the server to summarise an uploaded recording, tells the user, then syncs so the summary
 * can appear.
 */
package dev.recorder.app

import dev.recorder.data.RecordingEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RequestSummary(
    private val item: RecordingEntity,
    private val model: RecorderViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A recording without a server id has nothing to summarise, so nothing is sent or shown.
        val rid = item.serverId ?: return
        withContext(Dispatchers.IO) { model.graph.api.request(item.account, "/api/v1/recordings/$rid/summary", "POST") }
        model.message("Zusammenfassung angefordert. Sie erscheint hier automatisch.")
        model.sync()
    }
}
