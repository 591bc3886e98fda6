/*
 * Room row holding one json string per recording, keyed by recordingId.
 */
package dev.recorder.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "transcripts")
data class TranscriptEntity(
    @PrimaryKey val recordingId: String,
    val json: String,
)
