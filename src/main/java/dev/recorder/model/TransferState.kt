/*
 * Names four transfer states: downloaded, uploading, uploaded and delete pending.
 */
package dev.recorder.model

enum class TransferState {
    DOWNLOADED,
    UPLOADING,
    UPLOADED,
    DELETE_PENDING,
}
