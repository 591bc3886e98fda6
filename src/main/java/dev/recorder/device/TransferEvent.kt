/*
 * Reports a transfer as byte progress, with an optional total and checkpoint, or as a finished
 * file.
 */
package dev.recorder.device

import java.io.File

sealed interface TransferEvent {
    data class Progress(
        val downloadedBytes: Long,
        val totalBytes: Long?,
        val checkpoint: TransferCheckpoint?,
    ) : TransferEvent

    data class Complete(
        val file: File,
    ) : TransferEvent
}
