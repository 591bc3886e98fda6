/*
 * Keeps a signed-in account's recordings in step with the server in a WorkManager job. doWork
 * walks the account's rows: rows marked DELETE_PENDING are deleted remotely and locally, others
 * are uploaded in resumable chunks if needed, and then the server's processing status and, once
 * READY, the transcript are stored. Each row is reread from the DAO before and during transfer, so
 * a deletion flagged meanwhile takes priority. The run retries while server work is pending, after
 * an interrupted transfer, on transient errors or after seven minutes. It fails on LoginRequired
 * and otherwise succeeds.
 */
package dev.recorder.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dev.recorder.data.ApiException
import dev.recorder.data.LoginRequired
import dev.recorder.data.TranscriptEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class SyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val container = (applicationContext as RecorderApplication).container
        // With no session or a local-only session there is nothing to sync, so the run succeeds
        // rather than scheduling retries.
        val session = container.sessions.load() ?: return@withContext Result.success()
        if (session.isLocal) return@withContext Result.success()
        val dao = container.database.recordings()
        // The seven-minute budget checked during chunk upload counts from here, so it covers the
        // whole run and not each recording.
        val start = System.nanoTime()
        var retry = false
        // The listed rows can be stale, so each is reloaded by id below, and a row that has since
        // vanished is skipped.
        dao.all(session.account).forEach { row ->
            currentCoroutineContext().ensureActive()
            if (isStopped) return@withContext Result.success()
            // If the active account changed mid-run, the run stops so the old session's
            // credentials are not used for further requests.
            if (container.sessions.load()?.account != session.account) {
                return@withContext Result.success()
            }
            var item = dao.get(row.id) ?: return@forEach
            try {
            if (item.transferState == "DELETE_PENDING") {
                // A null serverId means the recording never reached the server, so only local
                // cleanup happens.
                item.serverId?.let { serverId ->
                    try {
                        container.api.request(
                            session.account,
                            "/api/v1/recordings/$serverId",
                            "DELETE",
                        )
                    } catch (error: ApiException) {
                        // A 404 means the server copy is already gone, which counts as a
                        // successful delete.
                        if (error.status != 404) throw error
                    }
                }
                File(item.localPath).delete()
                dao.remove(item.id)
                return@forEach
            }
            // Every state other than UPLOADED restarts through init-upload, whose completed_parts
            // list lets an interrupted upload resume.
            if (item.transferState != "UPLOADED") {
                val local = File(item.localPath)
                if (!local.isFile) error("Lokale Audiodatei fehlt.")
                val created = container.api.request(
                    session.account,
                    "/api/v1/recordings/init-upload",
                    "POST",
                    JSONObject()
                        .put("title", item.title)
                        .put("sha256", item.sha256)
                        .put("size_bytes", item.sizeBytes)
                        .put("mime_type", item.mimeType),
                )
                val id = created.getString("recording_id")
                // The server id is stored before the state update, so it is kept even when
                // updateIfActive returns false.
                dao.saveServerId(item.id, id)
                item = item.copy(serverId = id, transferState = "UPLOADING", error = null)
                // A false result from updateIfActive is handled as a deletion request.
                if (!dao.updateIfActive(item)) throw DeletionRequested()
                // Any other status skips the part and complete calls and marks the item UPLOADED
                // at once.
                if (created.getString("status") == "UPLOADING") {
                    val size = created.getInt("chunk_bytes")
                    // The bound is 8 MiB (8 × 1024 × 1024 bytes).
                    require(size in 1..8_388_608) { "Ungültige Blockgröße vom Server." }
                    val completedParts = created.getJSONArray("completed_parts")
                    val completed = (0 until completedParts.length()).map { index ->
                        completedParts.getInt(index)
                    }.toSet()
                    // Ceiling division. For example, 10,000,000 bytes in 4,194,304-byte blocks
                    // gives 3 parts.
                    val total = ((item.sizeBytes + size - 1) / size).toInt()
                    RandomAccessFile(local, "r").use { reader ->
                        for (part in 0 until total) {
                            currentCoroutineContext().ensureActive()
                            // A recording marked for deletion meanwhile stops its upload.
                            if (dao.get(item.id)?.transferState == "DELETE_PENDING") {
                                throw DeletionRequested()
                            }
                            // Long uploads are continued in a later run.
                            if (System.nanoTime() - start >
                                TimeUnit.MINUTES.toNanos(7)
                            ) {
                                return@withContext Result.retry()
                            }
                            // Parts the server already holds are skipped only after the deletion
                            // and time checks, so those checks still run on every iteration.
                            if (part in completed) continue
                            val offset = part.toLong() * size
                            reader.seek(offset)
                            // The last part may be shorter. In the example above, part 2 starts at
                            // 8,388,608 and reads 1,611,392 bytes.
                            val bytes = ByteArray(
                                minOf(size.toLong(), item.sizeBytes - offset).toInt(),
                            )
                            reader.readFully(bytes)
                            container.api.request(
                                session.account,
                                "/api/v1/uploads/$id/parts/$part",
                                "PUT",
                                bytes = bytes,
                            )
                        }
                    }
                    // Completion is requested only after every part has been sent in this run or
                    // an earlier one.
                    container.api.request(
                        session.account,
                        "/api/v1/uploads/$id/complete",
                        "POST",
                    )
                }
                item = item.copy(transferState = "UPLOADED")
                if (!dao.updateIfActive(item)) throw DeletionRequested()
            }
            // Status is fetched on every run, so recordings that are already uploaded keep being
            // polled until processing settles.
            val remote = container.api.request(
                session.account,
                "/api/v1/recordings/${item.serverId}",
            )
            val state = remote.getString("status")
            var transcript: TranscriptEntity? = null
            item = item.copy(
                processingState = state,
                error = if (state == "ERROR") {
                    "Transkription fehlgeschlagen. Erneut versuchen."
                } else {
                    null
                },
            )
            if (state == "READY") {
                    val body = container.api.request(
                        session.account,
                        "/api/v1/recordings/${item.serverId}/transcript",
                    )
                    transcript = TranscriptEntity(item.id, body.toString())
                }
            // The result is ignored here because the row is finished for this run either way.
            dao.updateIfActive(item, transcript)
            // Work still running on the server needs another pass.
            retry = retry || state in setOf("QUEUED", "TRANSCRIBING")
            // The summary status is read from the stored transcript JSON and keeps the job
            // retrying while a summary is still being produced.
            val summaryStatus = transcript?.let {
                JSONObject(it.json).optJSONObject("summary")?.optString("status")
            }
            retry = retry || summaryStatus in setOf("QUEUED", "RUNNING")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a stopped worker ends rather than writing an error
                // onto the row.
                throw error
            } catch (deleted: DeletionRequested) {
                // A retry lets the next run reach the DELETE_PENDING branch for this row.
                retry = true
            } catch (error: LoginRequired) {
                dao.updateIfActive(item.copy(error = error.message))
                // Failure ends the job without backoff retries until enqueue is called again.
                return@withContext Result.failure()
            } catch (error: Exception) {
                dao.updateIfActive(item.copy(
                    error = error.message ?: "Synchronisation fehlgeschlagen.",
                ))
                // Status 400, 413 and 422 are treated as permanent, so they alone do not cause a
                // retry.
                retry =
                    retry ||
                        !(
                            error is ApiException &&
                                error.status in setOf(400, 413, 422)
                            )
            }
        }
        if (retry) Result.retry() else Result.success()
    }

    companion object {
        /**
         * Schedules one unique "recording-sync" job that needs a network connection and backs off
         * linearly from 15 seconds. KEEP leaves a queued or running job in place, while refresh
         * uses REPLACE to cancel it and start over. Local sessions never schedule.
         */
        fun enqueue(context: Context, refresh: Boolean = false) {
            val appContainer =
                (context.applicationContext as RecorderApplication).container
            if (appContainer.sessions.load()?.isLocal == true) return
            WorkManager.getInstance(context).enqueueUniqueWork(
                "recording-sync",
                if (refresh) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build(),
            )
        }
    }
}
