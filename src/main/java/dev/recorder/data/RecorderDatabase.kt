/*
 * Room database with one abstract accessor that returns a `RecordingDao`.
 */
package dev.recorder.data

import androidx.room.RoomDatabase

abstract class RecorderDatabase : RoomDatabase() { abstract fun recordings(): RecordingDao }
