/*
 * Robolectric tests of RecorderViewModel against a RecorderStubServer over HTTP. Each test gets
 * its own server and user, signs in through the view model, and runs the sync work one pass at a
 * time with syncOnce. row() reads the signed-in account's single recording from the database. The
 * tests cover sign-in checks and the connection message, then upload through transcript, summary
 * and delete. They also cover an upload resumed after two parts, retry after an error, taking
 * local test recordings into the account, token renewal, and sign-out.
 */
package dev.recorder.app

import android.net.Uri
import dev.recorder.data.AccountSession
import dev.recorder.data.RecordingEntity
import dev.recorder.stubs.RecorderStubServer
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    /**
     * JUnit makes a new instance for each test, so each test has its own server.
     */
    private val server = RecorderStubServer(0)
    private lateinit var model: RecorderViewModel
    /**
     * Plain http is accepted here for localhost, while signInErrors shows that another http host
     * is refused.
     */
    private val url get() = "http://localhost:${server.port()}"

    @Before fun setUp() {
        initWorkManager()
        server.addUser("ana@example.com", "geheim")
        server.start()
        model = RecorderViewModel(app)
        model.settled()
    }

    @After fun tearDown() = server.stop()

    private fun login(): AccountSession {
        model.login(url, "ana@example.com", "geheim")
        // The session must exist after a successful login; !! fails the test otherwise.
        return model.settled().session!!
    }

    // Read from the database: the screen's list follows it a moment later.
    private fun row(): RecordingEntity = runBlocking { app.container.database.recordings().all(model.state.value.session!!.account) }.single()

    /**
     * Runs up to 8 sync passes and stops as soon as done accepts the row; otherwise the error
     * shows the last row.
     */
    private fun syncUntil(what: String, done: (RecordingEntity) -> Boolean) {
        repeat(8) {
            model.syncOnce()
            if (done(row())) return
        }
        error("sync never reached $what: ${row()}")
    }

    @Test fun signInErrors() {
        model.login(url, "ana@example.com", "falsch")
        assertEquals("E-Mail oder Passwort ist falsch.", model.settled().message)
        // An http address other than localhost is refused.
        model.login("http://rec.example", "ana@example.com", "geheim")
        assertEquals("Der Server muss HTTPS verwenden.", model.settled().message)
        model.login("$url/api/v1", "ana@example.com", "geheim")
        assertEquals("Bitte nur die Serveradresse ohne API-Pfad eingeben.", model.settled().message)
        model.login("$url?x=1", "ana@example.com", "geheim")
        assertEquals("Bitte eine Serveradresse ohne Zugangsdaten oder Parameter eingeben.", model.settled().message)
        // None of the refused attempts left a session behind.
        assertNull(model.state.value.session)
    }

    @Test fun signInCheckConnectionAndLocalModeMessage() {
        val session = login()
        assertEquals(url, session.baseUrl)
        assertEquals(session, app.container.sessions.load())
        model.checkConnection()
        assertEquals("Server erreichbar · Transkription und KI konfiguriert.", model.settled().message)
        // With the stub's summary switched off, the message reports transcription only.
        server.summaryAvailable = false
        model.checkConnection()
        assertTrue(model.settled().message!!.startsWith("Server erreichbar · Transkription verfügbar."))

        model.enterLocalMode()
        model.settled()
        // In local mode the check reports only the local mode message.
        model.checkConnection()
        assertEquals("Lokaler Modus: Für Upload und KI bitte mit dem Server anmelden.", model.settled().message)
    }

    @Test fun importSyncTranscriptSummaryAndDelete() {
        login()
        model.importFiles(listOf(wavFile("besprechung.wav", 75)))
        // When signed in, the import also schedules the upload.
        assertEquals("1 Datei(en) lokal gespeichert. Upload vorgemerkt.", model.settled().message)
        waitFor("the row") { model.state.value.recordings.size == 1 }
        syncUntil("READY") { it.processingState == "READY" }
        assertEquals("UPLOADED", row().transferState)
        val id = row().id
        val transcript = runBlocking { model.transcript(id).first() }
        // The stub's transcript is expected to last as long as the 75 given to wavFile, in 3
        // segments.
        assertEquals(75.0, transcript.durationSeconds, 0.01)
        assertEquals(3, transcript.segments.size)

        model.summarize(row())
        assertEquals("Zusammenfassung angefordert. Sie erscheint hier automatisch.", model.settled().message)
        // Up to four more sync passes, each run only while the summary is not yet READY.
        repeat(4) { if (runBlocking { model.summary(id).first() }?.optString("status") != "READY") model.syncOnce() }
        val summary = runBlocking { model.summary(id).first() }!!
        assertEquals("READY", summary.getString("status"))
        assertTrue(summary.getString("text").isNotBlank())

        val serverId = row().serverId!!
        model.delete(row())
        model.settled()
        // Delete only marks the row; the server copy stays until the next sync.
        assertEquals("DELETE_PENDING", row().transferState)
        assertTrue(server.exists(serverId))
        model.syncOnce()
        waitFor("the row to go") { model.state.value.recordings.isEmpty() }
        assertFalse(server.exists(serverId))
        // The sync removed the row, the server copy and the stored transcript.
        assertNull(runBlocking { app.container.database.recordings().observeTranscript(id).first() })
    }

    @Test fun interruptedUploadResumesWithoutResendingParts() {
        // Parts of 20,000 bytes: the assertion below of 5 part uploads means this file splits into
        // five parts.
        server.chunkBytes = 20_000
        val session = login()
        val uri = wavFile("lang.wav", 3)
        model.importFiles(listOf(uri))
        waitFor("the row") { model.state.value.recordings.size == 1 }
        // An earlier run sent the first two of five parts, then the connection broke.
        val item = row()
        // The upload is opened by hand, as an earlier sync run would have done, with the row's own
        // hash and size.
        val created = app.container.api.request(session.account, "/api/v1/recordings/init-upload", "POST",
            JSONObject().put("title", item.title).put("sha256", item.sha256).put("size_bytes", item.sizeBytes).put("mime_type", item.mimeType))
        // Reads parts 0 and 1 from offsets 0 and 20,000 of the local copy.
        val parts = RandomAccessFile(File(item.localPath), "r").use { file ->
            (0 until 2).map { ByteArray(20_000).also { bytes -> file.seek(it * 20_000L); file.readFully(bytes) } }
        }
        parts.forEachIndexed { index, bytes ->
            app.container.api.request(session.account, "/api/v1/uploads/${created.getString("recording_id")}/parts/$index", "PUT", bytes = bytes)
        }
        syncUntil("UPLOADED") { it.transferState == "UPLOADED" }
        // Two parts were sent by hand and three by the sync, so parts 0 and 1 were not sent again.
        assertEquals(5, server.partPuts.get())
        // The sync continued the upload opened above instead of opening a new one.
        assertEquals(created.getString("recording_id"), row().serverId)
        syncUntil("READY") { it.processingState == "READY" }
    }

    @Test fun retryAfterTranscriptionError() {
        login()
        // The file holds text instead of audio, so the stub fails the transcription.
        val notes = File(app.cacheDir, "notizen.txt").apply { writeText("Das ist kein Audio.") }
        model.importFiles(listOf(Uri.fromFile(notes)))
        waitFor("the row") { model.state.value.recordings.size == 1 }
        syncUntil("ERROR") { it.processingState == "ERROR" }
        assertEquals("Transkription fehlgeschlagen. Erneut versuchen.", row().error)
        assertEquals("ERROR", server.status(row().serverId))

        model.retry(row())
        model.settled()
        // Retry requeues the recording on the server, and the stored error is cleared once the row
        // leaves ERROR.
        assertEquals("QUEUED", server.status(row().serverId))
        waitFor("the requeued row") { row().processingState != "ERROR" }
        assertNull(row().error)
    }

    @Test fun localTestRecordingsTakenIntoTheServerAccount() {
        model.enterLocalMode()
        model.settled()
        model.importFiles(listOf(wavFile("test.wav", 1)))
        waitFor("the local row") { model.state.value.recordings.size == 1 }
        model.logout()
        model.settled()
        login()
        model.uploadLocalTests()
        // The local test recording is taken into the server account.
        assertTrue(model.settled().message!!.startsWith("1 lokale Testaufnahme(n) für dieses Serverkonto übernommen."))
        waitFor("the server row") { model.state.value.recordings.size == 1 }
        assertEquals("test.wav", row().title)
        syncUntil("READY") { it.processingState == "READY" }
        // The local row remains after it has been taken over.
        runBlocking { assertEquals(1, app.container.database.recordings().all(AccountSession.local().account).size) }
    }

    @Test fun expiredTokenIsRenewedAndRefusedRefreshAsksForSignIn() {
        val session = login()
        // With the access tokens expired, the next request renews them.
        server.expireAccessTokens()
        model.checkConnection()
        assertEquals("Server erreichbar · Transkription und KI konfiguriert.", model.settled().message)
        val renewed = app.container.sessions.load()!!
        // The renewal replaced both tokens.
        assertNotEquals(session.access, renewed.access)
        assertNotEquals(session.refresh, renewed.refresh)

        model.importFiles(listOf(wavFile("a.wav", 1)))
        waitFor("the row") { model.state.value.recordings.size == 1 }
        // The refresh token is revoked elsewhere: the next renewal is refused.
        app.container.api.request(renewed.account, "/api/v1/auth/logout", "POST", JSONObject().put("refresh_token", renewed.refresh))
        // With access expired again, the revoked refresh token makes the renewal fail.
        server.expireAccessTokens()
        model.checkConnection()
        assertEquals("Bitte erneut anmelden.", model.settled().message)
        // The sync work fails for the same reason and stores the message on the row.
        assertEquals(androidx.work.WorkInfo.State.FAILED, model.syncOnce().state)
        waitFor("the stored error") { row().error == "Bitte erneut anmelden." }
    }

    @Test fun signOutEndsTheServerSession() {
        val session = login()
        // Sign-out clears the stored session and revokes the refresh token on the server.
        model.logout()
        assertNull(model.settled().session)
        assertNull(app.container.sessions.load())
        // The refresh token was revoked on the server.
        app.container.sessions.save(session)
        server.expireAccessTokens()
        // With the old session restored and its access expired, a request must fail with the
        // sign-in message.
        assertEquals("Bitte erneut anmelden.", runCatching { app.container.api.request(session.account, "/api/v1/capabilities") }.exceptionOrNull()?.message)
    }
}
