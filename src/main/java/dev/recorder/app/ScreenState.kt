/*
 * Holds one immutable snapshot of screen data: optional session, recordings, discovered devices,
 * and scanning, busy and message flags.
 */
package dev.recorder.app

import dev.recorder.data.AccountSession
import dev.recorder.data.RecordingEntity
import dev.recorder.device.DiscoveredRecorder

/**
 * Every field has a default, so ScreenState() is the empty starting state.
 */
data class ScreenState(
    val session: AccountSession? = null,
    val recordings: List<RecordingEntity> = emptyList(),
    val devices: List<DiscoveredRecorder> = emptyList(),
    val scanning: Boolean = false,
    val busy: Boolean = false,
    val message: String? = null
)
