/*
 * Room data access for recordings and their transcripts, with listing and hash lookup scoped by
 * account. Writes go through plain insert/update or through updateIfActive, which first reads the
 * row's transferState. markDeleted sets that state to DELETE_PENDING, so later updateIfActive
 * calls for that id return false. remove then drops the transcript and the recording in one
 * transaction.
 */
package dev.recorder.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    @Query("SELECT * FROM recordings WHERE account = :account ORDER BY createdAt DESC")
    suspend fun all(account: String): List<RecordingEntity>

    /**
     * Same query as all, but the Flow re-emits whenever Room sees the recordings table change.
     */
    @Query("SELECT * FROM recordings WHERE account = :account ORDER BY createdAt DESC")
    fun observe(account: String): Flow<List<RecordingEntity>>

    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun get(id: String): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE account = :account AND sha256 = :sha LIMIT 1")
    suspend fun byHash(account: String, sha: String): RecordingEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insert(item: RecordingEntity): Long

    @Update suspend fun update(item: RecordingEntity)

    @Query("SELECT * FROM transcripts WHERE recordingId = :id")
    fun observeTranscript(id: String): Flow<TranscriptEntity?>

    @Query("UPDATE recordings SET serverId = :serverId WHERE id = :id")
    suspend fun saveServerId(id: String, serverId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveTranscript(item: TranscriptEntity)

    @Query("DELETE FROM recordings WHERE id = :id") suspend fun delete(id: String)

    @Query("DELETE FROM transcripts WHERE recordingId = :id") suspend fun deleteTranscript(id: String)

    @Transaction
    suspend fun remove(id: String) {
        // The transcript goes first, and both deletes commit or roll back together.
        deleteTranscript(id)
        delete(id)
    }

    // Skips the update when the recording is gone or pending deletion.
    @Transaction
    suspend fun updateIfActive(item: RecordingEntity, transcript: TranscriptEntity? = null): Boolean {
        val current = get(item.id) ?: return false
        // The transcript save and row update both run after this check inside the transaction, so
        // a failure in update also undoes the transcript.
        if (current.transferState == "DELETE_PENDING") return false
        transcript?.let { saveTranscript(it) }
        update(item)
        return true
    }

    @Query("UPDATE recordings SET transferState = 'DELETE_PENDING' WHERE id = :id")
    suspend fun markDeleted(id: String)
}
