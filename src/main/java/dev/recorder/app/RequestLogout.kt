/*
 * Runs the model's API logout call as a suspending action that takes a coroutine scope.
 */
package dev.recorder.app

import kotlinx.coroutines.CoroutineScope

internal class RequestLogout(
    private val model: RecorderViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.graph.api.logout()
    }
}
