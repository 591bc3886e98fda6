/*
 * Pairs a total and an available storage size, both counted in bytes.
 */
package dev.recorder.device

data class StorageInfo(
    val totalBytes: Long,
    val availableBytes: Long,
)
