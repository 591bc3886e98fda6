/*
 * Builds the SQL insert for a TranscriptEntity, binding recordingId and json to its two
 * placeholders.
 */
package dev.recorder.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TranscriptInsertAdapter internal constructor() : EntityInsertAdapter<TranscriptEntity>() {
  /**
   * OR REPLACE deletes any existing row that conflicts on a key or unique column and then writes
   * the new one. A conflicting write therefore overwrites rather than fails.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `transcripts` (`recordingId`,`json`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TranscriptEntity) {
    statement.bindText(1, entity.recordingId)
    statement.bindText(2, entity.json)
  }
}
