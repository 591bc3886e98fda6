/*
 * Logs in with the given server URL, email and password through the model's API client and returns
 * the resulting account session.
 */
package dev.recorder.app

import dev.recorder.data.AccountSession
import kotlinx.coroutines.CoroutineScope

internal class RequestLogin(
    private val model: RecorderViewModel,
    private val url: String,
    private val email: String,
    private val password: String,
) : suspend (CoroutineScope) -> AccountSession {
    override suspend fun invoke(scope: CoroutineScope): AccountSession = model.graph.api.login(url, email, password)
}
