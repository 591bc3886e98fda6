/*
 * Immutable capture status snapshot; defaults describe an idle, non-saving state with no message.
 */
package dev.recorder.app

data class PhoneCaptureState(
    val active: Boolean = false,
    val saving: Boolean = false,
    val startedAt: Long = 0L,
    val message: String? = null,
)
