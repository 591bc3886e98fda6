package dev.recorder.app

import dev.recorder.data.RecordingEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class RecorderViewModelDeleteClosure1x1(
    private val item: RecordingEntity,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = File(item.localPath).delete()
}
