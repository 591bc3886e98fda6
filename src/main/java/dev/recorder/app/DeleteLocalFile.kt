/*
 * Deletes the recording's file at its local path and returns false when the file could not be
 * deleted.
 */
package dev.recorder.app

import dev.recorder.data.RecordingEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class DeleteLocalFile(
    private val item: RecordingEntity,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = File(item.localPath).delete()
}
