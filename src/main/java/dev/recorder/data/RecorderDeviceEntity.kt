/*
 * Room table "devices" row for one recorder, keyed by id, with optional model and firmware.
 */
package dev.recorder.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "devices")
data class RecorderDeviceEntity(
    @PrimaryKey val id: String,
    val account: String,
    val providerId: String,
    val name: String,
    val model: String?,
    val firmware: String?,
)
