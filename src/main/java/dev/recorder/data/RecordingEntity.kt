/*
 * Describes one row of the recordings table: a recording's owner, file metadata and checksum, with
 * an optional server id, state strings and error.
 */
package dev.recorder.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id is the primary key. Callers may leave out serverId and error, which default to null, and
 * transferState and processingState, which default to DOWNLOADED and NOT_REQUESTED.
 */
@Entity(tableName = "recordings")
public data class RecordingEntity(
  @PrimaryKey
  public val id: String,
  public val account: String,
  public val title: String,
  public val createdAt: Long,
  public val sizeBytes: Long,
  public val sha256: String,
  public val localPath: String,
  public val mimeType: String,
  public val serverId: String? = null,
  public val transferState: String = "DOWNLOADED",
  public val processingState: String = "NOT_REQUESTED",
  public val error: String? = null,
)
