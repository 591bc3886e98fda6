package dev.recorder.device

/**
 * Opaque resume state for a transfer.
 */
data class TransferCheckpoint(
    val opaqueValue: String,
)
