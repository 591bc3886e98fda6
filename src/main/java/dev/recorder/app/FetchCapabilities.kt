/*
 * Asks the capabilities endpoint for the session's account through the model's API client and
 * returns the response as a JSON object.
 */
package dev.recorder.app

import dev.recorder.data.AccountSession
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class FetchCapabilities(
    private val model: RecorderViewModel,
    private val session: AccountSession,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        model.graph.api.request(session.account, "/api/v1/capabilities")
}
