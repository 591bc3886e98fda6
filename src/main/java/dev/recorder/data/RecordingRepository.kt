/*
 * Stores imported audio for an account and reads transcripts back. importAudio streams the source
 * into filesDir/recordings under a random id, hashing and counting bytes as it copies. It then
 * uses the DAO to skip content the account already has and to insert the new row; every exit that
 * keeps no row deletes the copy. transcript turns one recording's stored JSON into a Transcript
 * each time it changes.
 */
package dev.recorder.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import dev.recorder.model.Transcript
import dev.recorder.model.TranscriptSegment
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RecordingRepository(private val context: Context, private val dao: RecordingDao) {
    // Copies the audio into app storage, hashing it on the way; one row per account and hash.
    suspend fun importAudio(account: String, uri: Uri, title: String? = null, mimeType: String? = null) = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // The same id names both the row and the copied file.
        val id = UUID.randomUUID().toString()
        val target = File(File(context.filesDir, "recordings").apply { mkdirs() }, id)
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        try {
            (resolver.openInputStream(uri) ?: throw IOException("Datei kann nicht gelesen werden.")).use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        // The limit is 4 × 1024³ = 4,294,967,296 bytes and is checked before each
                        // write; a file of exactly that size still passes.
                        if (size > MAX_BYTES) throw IOException("Die Datei ist größer als 4 GB.")
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (error: Exception) {
            // Any failure, including the size limit or an unreadable source, removes the partial
            // copy before the error goes on to the caller.
            target.delete()
            throw error
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        // Content already imported for this account ends here, with no new row and no error.
        if (dao.byHash(account, sha256) != null) {
            target.delete()
            return@withContext
        }
        val item = RecordingEntity(
            id = id,
            account = account,
            title = title ?: displayName(uri) ?: "Aufnahme",
            createdAt = System.currentTimeMillis(),
            sizeBytes = size,
            sha256 = sha256,
            localPath = target.path,
            mimeType = mimeType ?: resolver.getType(uri) ?: "application/octet-stream",
        )
        // A negative id from insert means no row was written, so the copy is removed as well.
        if (dao.insert(item) < 0) target.delete()
    }

    /**
     * Until a transcript is stored, nulls are filtered out and the flow emits nothing.
     */
    fun transcript(id: String): Flow<Transcript> = dao.observeTranscript(id).filterNotNull().map { entity ->
        val json = JSONObject(entity.json)
        val segments = json.optJSONArray("segments")
        Transcript(
            language = json.optString("language"),
            durationSeconds = json.optDouble("duration_seconds", 0.0),
            segments = (0 until (segments?.length() ?: 0)).map { index ->
                val segment = segments!!.getJSONObject(index)
                // A missing, null or empty speaker_id all become null.
                TranscriptSegment(
                    segment.getDouble("start_seconds"),
                    segment.getDouble("end_seconds"),
                    segment.getString("text"),
                    if (segment.isNull("speaker_id")) null else segment.getString("speaker_id").ifEmpty { null },
                )
            },
            provider = json.optString("provider"),
            model = json.optString("model"),
        )
    }

    /**
     * The provider's display name wins; with no row, a null name or a null cursor, the last path
     * segment is used.
     */
    private fun displayName(uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment

    private companion object {
        const val MAX_BYTES = 4L * 1024 * 1024 * 1024
    }
}
