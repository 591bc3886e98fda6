/*
 * Builds the SQL insert for a RecordingEntity. The statement has a placeholder for each of the
 * twelve columns, and bind fills them from the entity's properties in the same order.
 */
package dev.recorder.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class RecordingInsertAdapter internal constructor() : EntityInsertAdapter<RecordingEntity>() {
  /**
   * OR IGNORE skips any row that would break a constraint, such as a duplicate id. The stored row
   * is kept and no error is raised.
   */
  protected override fun createQuery(): String = "INSERT OR IGNORE INTO `recordings` (`id`,`account`,`title`,`createdAt`,`sizeBytes`,`sha256`,`localPath`,`mimeType`,`serverId`,`transferState`,`processingState`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Each placeholder index must match the column's place in the query. If columns are added or
   * reordered, both must change together.
   */
  protected override fun bind(statement: SQLiteStatement, entity: RecordingEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.account)
    statement.bindText(3, entity.title)
    statement.bindLong(4, entity.createdAt)
    statement.bindLong(5, entity.sizeBytes)
    statement.bindText(6, entity.sha256)
    statement.bindText(7, entity.localPath)
    statement.bindText(8, entity.mimeType)
    // A nullable field goes through bindNull when it is absent, so the column holds SQL NULL.
    val _tmpServerId: String? = entity.serverId
    if (_tmpServerId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpServerId)
    }
    statement.bindText(10, entity.transferState)
    statement.bindText(11, entity.processingState)
    val _tmpError: String? = entity.error
    if (_tmpError == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpError)
    }
  }
}
