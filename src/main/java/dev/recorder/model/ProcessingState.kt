/*
 * Names five processing states: not requested, queued, transcribing, ready and error.
 */
package dev.recorder.model

enum class ProcessingState {
    NOT_REQUESTED,
    QUEUED,
    TRANSCRIBING,
    READY,
    ERROR,
}
