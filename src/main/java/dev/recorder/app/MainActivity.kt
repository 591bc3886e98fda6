/*
 * Builds the app's whole Compose interface on top of a RecorderViewModel and the shared
 * PhoneRecordingService state. MainActivity only installs RecorderApp. RecorderApp collects the
 * view model's state and picks one of three screens: login when there is no session, the detail
 * screen when a saved recording id matches a listed recording, and the recording list otherwise.
 * User actions go straight to view model methods, and the results come back through the same state
 * flow. Permission prompts run through activity-result launchers before the view model is asked to
 * record or scan.
 */
package dev.recorder.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.recorder.data.RecordingEntity
import dev.recorder.model.ProcessingState
import dev.recorder.model.TransferState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Turns on edge-to-edge drawing before setting content, so the content can draw under the system
 * bars; RecorderApp's safeDrawingPadding then keeps its controls clear of them.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { RecorderApp() }
    }
}

/**
 * Used as the theme's primary colour and as the accent for status, headings and segment
 * timestamps.
 */
val Forest = Color(0xFF2F5D3A)

/**
 * Formats epoch milliseconds as day.month.year plus 24-hour time under the German locale, building
 * a new SimpleDateFormat on every call.
 */
fun date(millis: Long): String = SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.GERMANY).format(Date(millis))

/**
 * An error text, when present, always wins. Otherwise the stored transferState string is compared
 * with enum names, so it must hold exactly an enum's name. processingState is only consulted when
 * the transfer state is none of the three listed. For example, no error, any other transfer state
 * and processing READY gives "Transkript bereit", and an unknown processing value falls back to
 * "Hochgeladen".
 */
fun statusLabel(recording: RecordingEntity): String = recording.error ?: when (recording.transferState) {
    TransferState.DELETE_PENDING.name -> "Wird gelöscht"
    TransferState.DOWNLOADED.name -> "Lokal gespeichert"
    TransferState.UPLOADING.name -> "Wird hochgeladen"
    else -> when (recording.processingState) {
        ProcessingState.QUEUED.name -> "Hochgeladen · wartet auf Transkription"
        ProcessingState.TRANSCRIBING.name -> "Wird transkribiert"
        ProcessingState.READY.name -> "Transkript bereit"
        ProcessingState.ERROR.name -> "Transkription fehlgeschlagen"
        else -> "Hochgeladen"
    }
}

@Composable
fun RecorderApp(model: RecorderViewModel = viewModel()) {
    // Recomposes whenever the view model's state flow emits a new ScreenState.
    val state by model.state.collectAsState()
    // rememberSaveable keeps the open recording's id across configuration changes and process
    // recreation.
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    MaterialTheme(colorScheme = lightColorScheme(primary = Forest)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // The message card sits above whichever screen is shown, and its OK button clears
                // the message through the view model.
                state.message?.let { message ->
                    Card(Modifier.fillMaxWidth().padding(12.dp)) {
                        Row(Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp)) {
                            Text(message, Modifier.weight(1f).padding(vertical = 12.dp))
                            TextButton(onClick = model::clearMessage) { Text("OK") }
                        }
                    }
                }
                val session = state.session
                // This is null when no id is open or when the current list no longer contains that
                // id, and in both cases the list screen is shown again.
                val opened = state.recordings.firstOrNull { it.id == openId }
                when {
                    // The session is checked first, so a logout shows the login screen even if a
                    // recording id is still saved.
                    session == null -> LoginScreen(model, state.busy)
                    // The back lambda clears openId, and isLocal lets the detail screen hide
                    // server-only actions.
                    opened != null -> RecordingScreen(model, opened, session.isLocal) { openId = null }
                    else -> RecordingsScreen(model, state) { openId = it }
                }
            }
        }
    }
}

@Composable
private fun LoginScreen(model: RecorderViewModel, busy: Boolean) {
    var url by rememberSaveable { mutableStateOf("https://") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Recorder", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Forest)
        Text("Melde dich am Server an, um Aufnahmen hochzuladen und transkribieren zu lassen.")
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Serveradresse") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-Mail") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Both buttons are disabled while state.busy is true, so another tap cannot start a second
        // login or mode switch.
        Button(onClick = { model.login(url, email, password) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("Anmelden") }
        OutlinedButton(onClick = model::enterLocalMode, Modifier.fillMaxWidth(), enabled = !busy) { Text("Lokal testen ohne Server") }
    }
}

@Composable
private fun RecordingsScreen(model: RecorderViewModel, state: ScreenState, open: (String) -> Unit) {
    val context = LocalContext.current
    // Capture state comes from PhoneRecordingService's own flow, not from ScreenState, so
    // recording progress shows even when the view model's state has not changed.
    val capture by PhoneRecordingService.state.collectAsState()
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on capture.active, the effect restarts when recording starts. The loop updates now
    // once a second and ends once active turns false, freezing the clock.
    LaunchedEffect(capture.active) {
        while (capture.active) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Lets the buttons skip a permission prompt when the permission is already granted.
    val granted = { permission: String -> ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED }
    // A cancelled picker returns an empty list, which is ignored rather than passed to
    // importFiles.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) model.importFiles(uris)
    }
    // If the user grants permission here, recording starts from the callback; the button itself
    // only launches the request.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) model.startPhoneRecording() else model.message("Ohne Mikrofon-Berechtigung ist keine Aufnahme möglich.")
    }
    val bluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) model.scan() else model.message("Ohne Bluetooth-Berechtigung ist keine Suche möglich.")
    }
    val recordings = state.recordings
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { RecordingsHeader(recordings).invoke(this) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { picker.launch(arrayOf("audio/*")) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text("Audiodateien importieren")
                }
                // The order of the checks matters. An active capture is stopped without any
                // permission check, a granted permission starts recording at once, and otherwise
                // the permission request runs first. The button is disabled while capture.saving
                // is true.
                Button(
                    onClick = {
                        when {
                            capture.active -> model.stopPhoneRecording()
                            granted(Manifest.permission.RECORD_AUDIO) -> model.startPhoneRecording()
                            else -> microphone.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    Modifier.fillMaxWidth(),
                    enabled = !capture.saving,
                    colors = if (capture.active) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors(),
                ) {
                    Icon(Icons.Outlined.Mic, contentDescription = null)
                    // Saving takes priority over active in the label. The elapsed time is (now −
                    // startedAt) in milliseconds divided by 1000; for example, 75 500 ms gives 75
                    // s and shows "1:15".
                    Text(
                        when {
                            capture.saving -> "Aufnahme wird gespeichert …"
                            capture.active -> "Aufnahme stoppen · " + elapsed((now - capture.startedAt) / 1000)
                            else -> "Mit dem Handy aufnehmen"
                        },
                        Modifier.padding(start = 8.dp),
                    )
                }
                // While a scan is running, the tap calls model.scan without a permission check,
                // and the label offers to stop the search. Otherwise the permission that matches
                // the SDK level must be granted first.
                OutlinedButton(
                    onClick = {
                        // Before Android 12 a BLE scan finds nothing without the location permission.
                        val scanPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Manifest.permission.ACCESS_FINE_LOCATION else Manifest.permission.BLUETOOTH_SCAN
                        if (state.scanning || granted(scanPermission)) model.scan() else bluetooth.launch(scanPermission)
                    },
                    Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Outlined.Bluetooth, contentDescription = null)
                    Text(if (state.scanning) "Suche stoppen" else "Bluetooth-Recorder suchen", Modifier.padding(start = 8.dp))
                }
                OutlinedButton(onClick = model::checkConnection, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Verbindung prüfen") }
                // Comparing with false hides this button both for local sessions and when there is
                // no session at all.
                if (state.session?.isLocal == false) {
                    OutlinedButton(onClick = model::uploadLocalTests, Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text("Lokale Testaufnahmen übernehmen")
                    }
                }
                TextButton(onClick = model::logout, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Abmelden") }
                capture.message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // Each found device is one row keyed by its reference string, showing name, address and
        // signal strength in dBm.
        items(state.devices, key = { it.reference.toString() }) { device ->
            Text("${device.name} · ${device.reference.address} · ${device.rssi} dBm", style = MaterialTheme.typography.bodyMedium)
        }
        // The placeholder appears only when the list is empty, below the header and controls,
        // which always render.
        if (recordings.isEmpty()) {
            item { Text("Noch keine Aufnahmen. Importiere eine Audiodatei oder nimm mit dem Handy auf.", color = Color.Gray) }
        }
        // Each row reads its recording by index from the same list snapshot that supplies the item
        // count.
        items(
            recordings.size,
            key = ItemKeyAtIndex({ (it as RecordingEntity).id }, recordings),
            contentType = ItemContentTypeAtIndex(
                NoContentType,
                recordings,
            ),
        ) { index ->
            val recording = recordings[index]
            Card(
                onClick = OpenRecording(open, recording),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) { RecordingCardContent(recording).invoke(this) }
        }
    }
}

@Composable
private fun RecordingScreen(model: RecorderViewModel, recording: RecordingEntity, local: Boolean, back: () -> Unit) {
    BackHandler(onBack = back)
    // Keying remember on recording.id means the flows are created again only when a different
    // recording is opened. Both start as null, which hides their sections until the first
    // emission.
    val transcript by remember(recording.id) { model.transcript(recording.id) }.collectAsState(null)
    val summary by remember(recording.id) { model.summary(recording.id) }.collectAsState(null)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TextButton(onClick = back) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                Text("Zurück", Modifier.padding(start = 8.dp))
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(recording.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                Text(date(recording.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The status line is shown in the error colour only when an error text is set.
                Text(statusLabel(recording), color = if (recording.error != null) MaterialTheme.colorScheme.error else Forest)
            }
        }
        // Plays the file at the recording's local path.
        item { LocalAudioPlayer(recording.localPath) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A summary can only be requested in a server session and for a recording that
                // already has a serverId.
                if (!local && recording.serverId != null) {
                    Button(onClick = { model.summarize(recording) }) { Text("Zusammenfassung") }
                }
                if (recording.error != null) {
                    OutlinedButton(onClick = { model.retry(recording) }) { Text("Erneut versuchen") }
                }
                // Calling back() right after delete closes the screen at once, instead of waiting
                // for the recording to leave the list.
                OutlinedButton(onClick = { model.delete(recording); back() }) { Text("Löschen") }
            }
        }
        // The summary card appears only once the summary flow has emitted a non-null JSON object.
        summary?.let { value ->
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEDF2E8))) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Zusammenfassung", fontWeight = FontWeight.SemiBold, color = Forest)
                        Text(summaryText(value))
                    }
                }
            }
        }
        transcript?.let { value ->
            item { Text("Transkript", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            // Each segment's start is cut to whole seconds before formatting, and the speaker id
            // is appended when present; for example, 125.9 s becomes "2:05".
            items(value.segments) { segment ->
                Column {
                    Text(
                        elapsed(segment.startSeconds.toLong()) + (segment.speakerId?.let { " · $it" } ?: ""),
                        style = MaterialTheme.typography.labelMedium,
                        color = Forest,
                    )
                    Text(segment.text)
                }
            }
        }
    }
}

/**
 * A missing status reads as an empty string and falls to the last branch. When the status is READY
 * but no text is present, optString yields an empty text.
 */
private fun summaryText(summary: JSONObject): String = when (summary.optString("status")) {
    "READY" -> summary.optString("text")
    "QUEUED", "RUNNING" -> "Zusammenfassung wird erstellt …"
    "ERROR" -> "Zusammenfassung fehlgeschlagen."
    else -> "Noch keine Zusammenfassung angefordert."
}

/**
 * Minutes are not wrapped into hours, so 3725 seconds shows as "62:05".
 */
private fun elapsed(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)
