/*
 * Keeps the recorder screen's state in one StateFlow and turns user actions into coroutines that
 * update it. Most operations go through action, which refuses to start while busy, sets busy
 * around its block and turns exceptions into a user message, while cancellation is rethrown. The
 * recordings list is collected per account by recordsJob, which observe restarts after login or
 * local mode, and logout cancels it along with any scan and resets the state. Phone recording runs
 * in a service driven by intents, and many actions end by enqueuing a sync.
 */
package dev.recorder.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.recorder.data.AccountSession
import dev.recorder.data.RecordingEntity
import dev.recorder.model.Transcript
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class RecorderViewModel(application: Application) : AndroidViewModel(application) {
    internal val graph = (application as RecorderApplication).container
    /**
     * The stored session is loaded synchronously at construction; a null session means nobody is
     * signed in.
     */
    internal val mutable = MutableStateFlow(ScreenState(session = graph.sessions.load()))
    val state: StateFlow<ScreenState> = mutable.asStateFlow()
    /**
     * observe cancels the previous job before launching a new one, so only one account's
     * recordings are collected at a time.
     */
    private var recordsJob: Job? = null
    private var scanJob: Job? = null

    init {
        // With no session, observe cancels and returns without collecting. The recovery that
        // follows runs through action, so the screen starts out busy until it finishes.
        observe()
        recoverPhoneRecordings()
    }

    fun recoverPhoneRecordings() = action {
        PhoneRecordingService.recoverFinished(getApplication())
    }

    fun startPhoneRecording() {
        // Ignored while another action runs or when there is no session, so a recording never
        // starts without an account to store it under.
        if (mutable.value.busy || mutable.value.session == null) return
        try {
            getApplication<Application>().startForegroundService(
                Intent(getApplication(), PhoneRecordingService::class.java),
            )
        } catch (error: Exception) {
            // A failed service start is shown as a message instead of propagating to the caller.
            message("Mikrofon konnte nicht gestartet werden: ${error.message}")
        }
    }

    fun stopPhoneRecording() {
        // Not guarded by busy, so a stop request can be sent at any time.
        getApplication<Application>().startService(
            Intent(getApplication(), PhoneRecordingService::class.java)
                .setAction("dev.recorder.STOP_RECORDING"),
        )
    }

    private fun observe() {
        recordsJob?.cancel()
        val account = mutable.value.session?.account ?: return
        recordsJob = viewModelScope.launch {
            graph.database.recordings().observe(account).collect(RecordingsCollector(this@RecorderViewModel))
        }
    }

    fun transcript(id: String): Flow<Transcript> = graph.recordings.transcript(id)
    fun summary(id: String): Flow<JSONObject?> =
        SummaryFlow(graph.database.recordings().observeTranscript(id))

    fun summarize(item: RecordingEntity) = action(RequestSummary(item, this))

    fun checkConnection() = action {
        val session = mutable.value.session ?: return@action
        if (session.isLocal) {
            message("Lokaler Modus: Für Upload und KI bitte mit dem Server anmelden.")
            return@action
        }
        // Only the "summary" flag is read, and optBoolean treats a missing key as false. If the
        // fetch throws, action shows the error and sync is skipped.
        val caps = withContext(
            Dispatchers.IO,
            FetchCapabilities(this@RecorderViewModel, session),
        )
        message(
            if (caps.optBoolean("summary")) {
                "Server erreichbar · Transkription und KI konfiguriert."
            } else {
                "Server erreichbar · Transkription verfügbar. KI ist serverseitig noch nicht eingerichtet."
            },
        )
        sync()
    }

    fun uploadLocalTests() = action {
        val session = mutable.value.session ?: return@action
        if (session.isLocal) return@action
        // Rows stored under the local account, except those marked DELETE_PENDING, are imported
        // again for the server account from their local files. The local rows are kept. A failing
        // import ends the loop, and action reports the error.
        val localItems = graph.database.recordings().all(AccountSession.local().account)
            .filter { it.transferState != "DELETE_PENDING" }
        localItems.forEach { item ->
            graph.recordings.importAudio(session.account, Uri.fromFile(File(item.localPath)), item.title, item.mimeType)
        }
        sync()
        message("${localItems.size} lokale Testaufnahme(n) für dieses Serverkonto übernommen. Upload ist vorgemerkt; lokale Originale bleiben erhalten.")
    }

    fun clearMessage() = mutable.update { it.copy(message = null) }
    fun message(text: String) = mutable.update { it.copy(message = text) }

    // Runs one action at a time while the screen is marked busy; failures become a message.
    private fun action(block: suspend () -> Unit) {
        // A call made while busy is dropped, not queued.
        if (mutable.value.busy) return
        viewModelScope.launch {
            mutable.update { it.copy(busy = true) }
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message(error.message ?: "Aktion fehlgeschlagen.")
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun login(url: String, email: String, password: String) = action {
        val session = withContext(
            Dispatchers.IO,
            RequestLogin(this@RecorderViewModel, url, email, password),
        )
        // The recordings list is emptied so the previous account's items don't show before the new
        // collector emits. If login throws, the state is left unchanged.
        mutable.update { it.copy(session = session, recordings = emptyList()) }
        observe()
        PhoneRecordingService.recoverFinished(getApplication())
        sync()
    }

    fun enterLocalMode() = action {
        val session = AccountSession.local()
        graph.sessions.save(session)
        mutable.update { it.copy(session = session, recordings = emptyList()) }
        observe()
        PhoneRecordingService.recoverFinished(getApplication())
    }

    fun logout() = action {
        val phoneState = PhoneRecordingService.state.value
        // Logout is refused while the phone recording is active or still saving.
        if (phoneState.active || phoneState.saving) {
            message("Bitte die Handy-Aufnahme zuerst stoppen und speichern.")
            return@action
        }
        try {
            withContext(Dispatchers.IO, RequestLogout(this@RecorderViewModel))
        } finally {
            recordsJob?.cancel()
            scanJob?.cancel()
            mutable.value = ScreenState()
        }
    }

    fun importFiles(uris: List<Uri>) = action {
        val account = mutable.value.session?.account ?: return@action
        var imported = 0
        var failed = 0
        // Each URI is tried on its own, so one failure doesn't stop the rest. For example, three
        // files with one failing give 2 imported and 1 failed in the message.
        uris.forEach {
            try {
                graph.recordings.importAudio(account, it)
                imported += 1
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failed += 1
            }
        }
        sync()
        val session = mutable.value.session
        message(
            "$imported Datei(en) lokal gespeichert." +
                (if (session != null && session.isLocal) "" else " Upload vorgemerkt.") +
                (if (failed > 0) " $failed Datei(en) konnten nicht importiert werden. Bitte Dateizugriff und freien Speicher prüfen (max. 4 GB pro Datei)." else ""),
        )
    }

    fun sync() = SyncWorker.enqueue(getApplication(), true)

    // A second call while scanning stops the running scan.
    fun scan() {
        if (scanJob?.isActive == true) {
            scanJob?.cancel()
            return
        }
        scanJob = viewModelScope.launch {
            // Each new scan starts with an empty device list.
            mutable.update { it.copy(scanning = true, devices = emptyList()) }
            try {
                // After 12 s withTimeoutOrNull returns null instead of throwing, so a timeout ends
                // the scan quietly without a message.
                withTimeoutOrNull(12_000L, CollectScanResults(this@RecorderViewModel))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message(error.message ?: "Bluetooth-Scan fehlgeschlagen.")
            } finally {
                mutable.update { it.copy(scanning = false) }
            }
        }
    }

    fun delete(item: RecordingEntity) = action {
        // The row is marked deleted before its file and transcript are removed. Only in local mode
        // is the row removed outright; otherwise it stays for the sync that follows.
        graph.database.recordings().markDeleted(item.id)
        withContext(Dispatchers.IO, DeleteLocalFile(item))
        graph.database.recordings().deleteTranscript(item.id)
        if (mutable.value.session?.isLocal == true) graph.database.recordings().remove(item.id)
        sync()
    }

    fun retry(item: RecordingEntity) = action(RetryRecording(item, this))
}
