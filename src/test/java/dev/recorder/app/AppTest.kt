/*
 * Robolectric UI tests that open MainActivity, press its buttons and check what the screen shows
 * after each step. show waits for a screen by its exact text, and scrollTo moves the single
 * scrollable list until a text is placed inside it. One test walks through local mode: import
 * through the document picker, the connection message, the phone recording and Bluetooth buttons,
 * a transcript written straight to the database, opening and deleting a row, and sign-out. The
 * other signs in at a stub server and asks for a summary and a retry on a row the server does not
 * know.
 */
package dev.recorder.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import dev.recorder.data.RecordingEntity
import dev.recorder.data.TranscriptEntity
import dev.recorder.stubs.RecorderStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Drives MainActivity with RecorderApplication as a user would.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the compose rule launches the
     * activity.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    // Effects run on the main thread, as on a phone: Room's flows then write the screen's state there, not on their own threads.
    @OptIn(ExperimentalTestApi::class) @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * The activity's provider is asked on each access and returns the instance the screen already
     * uses.
     */
    private val model get() = ViewModelProvider(compose.activity)[RecorderViewModel::class.java]

    private fun show(text: String) {
        // Waits up to 20 s for a node whose text equals the given one, and fails the test when the
        // time runs out.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    }

    // Scrolls the list to the text once it is there. The list scrolls in a coroutine on the rule's test dispatcher, which
    // runs when the test clock moves (performScrollToNode never moves it): each try scrolls once, waitUntil passes a frame.
    private fun scrollTo(text: String) = compose.waitUntil(20_000) {
        // onNode expects exactly one node with a scroll action, the screen's list.
        val list = compose.onNode(hasScrollAction())
        val view = list.fetchSemanticsNode().boundsInRoot
        // A text in a lazy list may not be composed or placed yet, and then node is null.
        val node = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().firstOrNull { it.layoutInfo.isPlaced }?.boundsInRoot
        // Take a view from 100 to 900. A node ending at 1000 scrolls by 100, one starting at 40
        // scrolls by -60, and one starting at 300 gives 0 because minOf caps positive gaps, which
        // ends the wait. An unplaced text scrolls half a view down to bring more rows in.
        val by = when {
            node == null -> view.height / 2
            node.bottom > view.bottom -> node.bottom - view.bottom
            else -> minOf(node.top - view.top, 0f)
        }
        if (by != 0f) list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, by) }
        by == 0f
    }

    @Test fun localModeImportOpenDeleteAndEveryButton() {
        initWorkManager()
        compose.onNodeWithText("Lokal testen ohne Server").performClick()
        // The header counts confirm that the local list starts empty.
        show("0 Aufnahme(n) · 0 transkribiert · 0 in Arbeit")

        compose.onNodeWithText("Audiodateien importieren").performClick()
        // Robolectric does not open the picker: the test reads the intent the screen started and
        // answers it below.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Hands back the file from wavFile as if the user had chosen it.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(wavFile("eins.wav", 1)))
        show("1 Datei(en) lokal gespeichert.")
        compose.onNodeWithText("OK").performClick()
        show("1 Aufnahme(n) · 0 transkribiert · 0 in Arbeit")
        val row = model.state.value.recordings.single()
        scrollTo("eins.wav")
        compose.onNodeWithText(date(row.createdAt)).assertExists()
        compose.onNodeWithText("Lokal gespeichert").assertExists()

        compose.onNodeWithText("Verbindung prüfen").performClick()
        show("Lokaler Modus: Für Upload und KI bitte mit dem Server anmelden.")
        compose.onNodeWithText("OK").performClick()
        // Waits until OK has cleared the message, so the next clicks do not land on the dialog.
        compose.waitUntil { model.state.value.message == null }

        // The permissions are granted up front, before the buttons that use them are pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN)
        compose.onNodeWithText("Mit dem Handy aufnehmen").performClick()
        // Robolectric only records the service start and does not run the service here.
        assertEquals(PhoneRecordingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With the adapter on, the search starts and its button turns into "Suche stoppen".
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        compose.onNodeWithText("Bluetooth-Recorder suchen").performClick()
        show("Suche stoppen")
        compose.onNodeWithText("Suche stoppen").performClick()
        show("Bluetooth-Recorder suchen")

        runBlocking {
            // The transcript is written straight to the database, and its summary and segment text
            // must then appear on the detail screen, as the two scrollTo calls below check.
            app.container.database.recordings().saveTranscript(TranscriptEntity(row.id,
                """{"segments":[{"start_seconds":0,"end_seconds":1,"text":"Hallo Welt","speaker_id":"S1"}],"summary":{"status":"READY","text":"Kurz gesagt: ein Gruß."}}"""))
        }
        scrollTo("eins.wav")
        compose.onNodeWithText("eins.wav").performClick()
        show("Aufnahme anhören")
        scrollTo("Kurz gesagt: ein Gruß.")
        scrollTo("Hallo Welt")
        compose.onNodeWithText("Zurück").performClick()
        show("Verbindung prüfen")
        scrollTo("eins.wav")
        compose.onNodeWithText("eins.wav").performClick()
        // In local mode the delete removes the row at once, bringing the header counts back to
        // zero.
        compose.onNodeWithText("Löschen").performClick()
        show("0 Aufnahme(n) · 0 transkribiert · 0 in Arbeit")

        scrollTo("Abmelden")
        compose.onNodeWithText("Abmelden").performClick()
        show("Anmelden")
    }

    @Test fun serverSignInSummaryRetryAndLocalTests() {
        initWorkManager()
        // The stub knows one user, and the address typed below is built from the port it reports.
        val server = RecorderStubServer(0).apply { addUser("ana@example.com", "geheim"); start() }
        try {
            compose.onNodeWithText("https://").performTextReplacement("http://localhost:${server.port()}")
            compose.onNodeWithText("E-Mail").performTextReplacement("ana@example.com")
            compose.onNodeWithText("Passwort").performTextReplacement("geheim")
            compose.onNodeWithText("Anmelden").performClick()
            show("Lokale Testaufnahmen übernehmen")
            compose.onNodeWithText("Lokale Testaufnahmen übernehmen").performClick()
            // No local recordings exist in this test, so none are taken over.
            show("0 lokale Testaufnahme(n) für dieses Serverkonto übernommen. Upload ist vorgemerkt; lokale Originale bleiben erhalten.")

            // A recording that the server could not transcribe, as a sync leaves it.
            val account = app.container.sessions.load()!!.account
            // The stub has no recording with this serverId, so the summary and the retry below are
            // both expected to end in the 404 message.
            val failed = RecordingEntity("r1", account, "kein-audio.txt", 1L, 10L, "ab", File(app.cacheDir, "x").path, "text/plain",
                serverId = "rec_unbekannt", transferState = "UPLOADED", processingState = "ERROR", error = "Transkription fehlgeschlagen. Erneut versuchen.")
            runBlocking { app.container.database.recordings().insert(failed) }
            scrollTo("kein-audio.txt")
            compose.onNodeWithText("kein-audio.txt").performClick()
            compose.onNodeWithText("Zusammenfassung").performClick()
            show("Serveranfrage fehlgeschlagen (404). Bitte erneut versuchen.")
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("Erneut versuchen").performClick()
            show("Serveranfrage fehlgeschlagen (404). Bitte erneut versuchen.")
        } finally {
            // Stops the stub even when a step above failed.
            server.stop()
        }
    }
}
