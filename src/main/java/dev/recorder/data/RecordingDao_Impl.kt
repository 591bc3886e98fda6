package dev.recorder.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class RecordingDao_Impl(
  __db: RoomDatabase,
) : RecordingDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRecordingEntity: EntityInsertAdapter<RecordingEntity>

  private val __insertAdapterOfTranscriptEntity: EntityInsertAdapter<TranscriptEntity>

  private val __updateAdapterOfRecordingEntity: EntityDeleteOrUpdateAdapter<RecordingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRecordingEntity = RecordingInsertAdapter()
    this.__insertAdapterOfTranscriptEntity = TranscriptInsertAdapter()
    this.__updateAdapterOfRecordingEntity = RecordingUpdateAdapter()
  }

  public override suspend fun insert(item: RecordingEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfRecordingEntity.insertAndReturnId(_connection, item)
    _result
  }

  public override suspend fun saveTranscript(item: TranscriptEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTranscriptEntity.insert(_connection, item)
  }

  public override suspend fun update(item: RecordingEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfRecordingEntity.handle(_connection, item)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun updateIfActive(item: RecordingEntity, transcript: TranscriptEntity?):
      Boolean = performInTransactionSuspending(__db) {
    super@RecordingDao_Impl.updateIfActive(item, transcript)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun remove(id: String): Unit = performInTransactionSuspending(__db) {
    super@RecordingDao_Impl.remove(id)
  }

  public override fun observe(account: String): Flow<List<RecordingEntity>> {
    val _sql: String = "SELECT * FROM recordings WHERE account = ? ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, account)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTransferState: Int = getColumnIndexOrThrow(_stmt, "transferState")
        val _columnIndexOfProcessingState: Int = getColumnIndexOrThrow(_stmt, "processingState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccount: String
          _tmpAccount = _stmt.getText(_columnIndexOfAccount)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTransferState: String
          _tmpTransferState = _stmt.getText(_columnIndexOfTransferState)
          val _tmpProcessingState: String
          _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item =
              RecordingEntity(_tmpId,_tmpAccount,_tmpTitle,_tmpCreatedAt,_tmpSizeBytes,_tmpSha256,_tmpLocalPath,_tmpMimeType,_tmpServerId,_tmpTransferState,_tmpProcessingState,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(account: String): List<RecordingEntity> {
    val _sql: String = "SELECT * FROM recordings WHERE account = ? ORDER BY createdAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, account)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTransferState: Int = getColumnIndexOrThrow(_stmt, "transferState")
        val _columnIndexOfProcessingState: Int = getColumnIndexOrThrow(_stmt, "processingState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<RecordingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccount: String
          _tmpAccount = _stmt.getText(_columnIndexOfAccount)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTransferState: String
          _tmpTransferState = _stmt.getText(_columnIndexOfTransferState)
          val _tmpProcessingState: String
          _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _item =
              RecordingEntity(_tmpId,_tmpAccount,_tmpTitle,_tmpCreatedAt,_tmpSizeBytes,_tmpSha256,_tmpLocalPath,_tmpMimeType,_tmpServerId,_tmpTransferState,_tmpProcessingState,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byHash(account: String, sha: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE account = ? AND sha256 = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, account)
        _argIndex = 2
        _stmt.bindText(_argIndex, sha)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTransferState: Int = getColumnIndexOrThrow(_stmt, "transferState")
        val _columnIndexOfProcessingState: Int = getColumnIndexOrThrow(_stmt, "processingState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccount: String
          _tmpAccount = _stmt.getText(_columnIndexOfAccount)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTransferState: String
          _tmpTransferState = _stmt.getText(_columnIndexOfTransferState)
          val _tmpProcessingState: String
          _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result =
              RecordingEntity(_tmpId,_tmpAccount,_tmpTitle,_tmpCreatedAt,_tmpSizeBytes,_tmpSha256,_tmpLocalPath,_tmpMimeType,_tmpServerId,_tmpTransferState,_tmpProcessingState,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): RecordingEntity? {
    val _sql: String = "SELECT * FROM recordings WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfTransferState: Int = getColumnIndexOrThrow(_stmt, "transferState")
        val _columnIndexOfProcessingState: Int = getColumnIndexOrThrow(_stmt, "processingState")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: RecordingEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAccount: String
          _tmpAccount = _stmt.getText(_columnIndexOfAccount)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpTransferState: String
          _tmpTransferState = _stmt.getText(_columnIndexOfTransferState)
          val _tmpProcessingState: String
          _tmpProcessingState = _stmt.getText(_columnIndexOfProcessingState)
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          _result =
              RecordingEntity(_tmpId,_tmpAccount,_tmpTitle,_tmpCreatedAt,_tmpSizeBytes,_tmpSha256,_tmpLocalPath,_tmpMimeType,_tmpServerId,_tmpTransferState,_tmpProcessingState,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTranscript(id: String): Flow<TranscriptEntity?> {
    val _sql: String = "SELECT * FROM transcripts WHERE recordingId = ?"
    return createFlow(__db, false, arrayOf("transcripts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
        val _columnIndexOfJson: Int = getColumnIndexOrThrow(_stmt, "json")
        val _result: TranscriptEntity?
        if (_stmt.step()) {
          val _tmpRecordingId: String
          _tmpRecordingId = _stmt.getText(_columnIndexOfRecordingId)
          val _tmpJson: String
          _tmpJson = _stmt.getText(_columnIndexOfJson)
          _result = TranscriptEntity(_tmpRecordingId,_tmpJson)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markDeleted(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "UPDATE recordings SET transferState = 'DELETE_PENDING' WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun saveServerId(id: String, serverId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET serverId = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serverId)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun deleteTranscript(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM transcripts WHERE recordingId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM recordings WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
