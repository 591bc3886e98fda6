/*
 * Runs a microphone capture as a foreground service and hands the finished audio to the recordings
 * repository under the stored account. The capture state lives in the companion's
 * MutableStateFlow, so it outlives each service instance, and the rest of the app reads it through
 * state. An intent with ACTION_STOP ends the capture, and any other start command begins one.
 * While recording, the audio goes to "<startedAt>.m4a.part". stop() renames it to ".m4a" and
 * imports it on the companion scope, and recoverFinished picks up any ".m4a" left behind when the
 * app died in between.
 */
package dev.recorder.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Records the phone's microphone in the foreground; a stopped recording is imported for the signed-in account.
class PhoneRecordingService : Service() {
    /**
     * A successful start() sets both, and stop() clears both; a null output is how stop() tells
     * that nothing is recording.
     */
    private var recorder: MediaRecorder? = null
    private var output: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent without the stop action, a null intent included, starts a capture, and
        // start() ignores it while one is running or saving.
        if (intent?.action == ACTION_STOP) stop() else start()
        // The system does not recreate the service after killing it; finished files left on disk
        // are picked up by recoverFinished instead.
        return START_NOT_STICKY
    }

    private fun start() {
        // Blocks a second capture while one runs and while the previous one is still being
        // imported, since both would write the same state flow.
        if (mutable.value.active || mutable.value.saving) return
        val startedAt = System.currentTimeMillis()
        // The start time in milliseconds names the file, so 1234 gives "1234.m4a.part", and
        // importFinished later reads it back from the name for the title.
        val file = File(directory(this), "$startedAt.m4a.part")
        try {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "Handy-Aufnahme", NotificationManager.IMPORTANCE_LOW),
            )
            val notification = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Aufnahme läuft")
                .setOngoing(true)
                .build()
            // The notification is posted with the microphone type before the recorder opens the
            // microphone; id 1 is the only notification this service posts.
            ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            @Suppress("DEPRECATION")
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.path)
                prepare()
                start()
            }
            // output is set only after the recorder has started, so after a failed start stop()
            // finds nothing to stop.
            output = file
            // Replacing the whole state drops any message left by an earlier capture.
            mutable.value = PhoneCaptureState(active = true, startedAt = startedAt)
        } catch (error: Exception) {
            recorder?.release()
            recorder = null
            mutable.value = PhoneCaptureState(message = "Aufnahme konnte nicht gestartet werden: ${error.message}")
            // On failure the service leaves the foreground and ends itself, while the message
            // stays in state for the screen.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stop() {
        val file = output
        // A stop without a running capture, such as after a failed start, just ends the service.
        if (file == null) {
            stopSelf()
            return
        }
        output = null
        // copy keeps startedAt while switching from recording to saving; start() and
        // recoverFinished both hold back until saving clears.
        mutable.value = mutable.value.copy(active = false, saving = true)
        try {
            recorder?.stop()
        } catch (_: Exception) {
            // A recording stopped right after its start holds no audio: its file goes, and the import below reports it.
            file.delete()
        } finally {
            recorder?.release()
            recorder = null
        }
        // The notification goes as soon as the microphone is released, and the import below runs
        // without it.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // The import runs on the companion scope rather than within the service's lifetime, so it
        // is given the application context instead of the service.
        val context = applicationContext
        scope.launch {
            val message = try {
                // Finished: from now on recoverFinished takes it if the app dies before the import.
                val finished = File(file.path.removeSuffix(".part"))
                check(file.renameTo(finished)) { "Die Aufnahme enthält keine Audiodaten." }
                // If the import throws, the renamed ".m4a" stays on disk for recoverFinished,
                // because only a successful import deletes it.
                importFinished(context, finished)
                "Handy-Aufnahme gespeichert."
            } catch (error: Exception) {
                "Handy-Aufnahme konnte nicht gespeichert werden: ${error.message}"
            }
            // The new state carries only the message, so active and saving go back to the values
            // of a fresh PhoneCaptureState and start() is allowed again.
            mutable.value = PhoneCaptureState(message = message)
            stopSelf()
        }
    }

    companion object {
        private const val ACTION_STOP = "dev.recorder.STOP_RECORDING"
        private const val CHANNEL = "phone-recording"
        /**
         * The scope is shared across service instances, and SupervisorJob keeps one failed import
         * from cancelling later ones.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val mutable = MutableStateFlow(PhoneCaptureState())
        val state: StateFlow<PhoneCaptureState> = mutable.asStateFlow()

        // Imports recordings that were finished but not imported (the app died while saving).
        suspend fun recoverFinished(context: Context) {
            // Skips while stop() is importing, so the same ".m4a" is not imported twice at once.
            if (state.value.saving) return
            // Only names ending in ".m4a" match, so "x.m4a.part" from an unfinished capture is
            // left alone; a null from listFiles imports nothing.
            directory(context).listFiles { file -> file.name.endsWith(".m4a") }?.forEach { importFinished(context, it) }
        }

        private fun directory(context: Context) = File(context.filesDir, "phone-recordings").apply { mkdirs() }

        private suspend fun importFinished(context: Context, file: File) {
            val container = (context.applicationContext as RecorderApplication).container
            // Without a stored session this throws, and the file stays on disk for a later try.
            val account = container.sessions.load()?.account ?: error("Bitte zuerst anmelden.")
            // For "1234.m4a", substringBefore('.') gives 1234; a name without a number falls back
            // to the file's modification time.
            val startedAt = file.name.substringBefore('.').toLongOrNull() ?: file.lastModified()
            val title = "Handy-Aufnahme " + SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(startedAt))
            // importAudio copies the audio into app storage, so the source is deleted only after
            // it returns; a duplicate of an earlier import is dropped there without error.
            container.recordings.importAudio(account, Uri.fromFile(file), title, "audio/mp4")
            file.delete()
        }
    }
}
