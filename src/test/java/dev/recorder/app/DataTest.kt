/*
 * Robolectric tests of the data side through RecorderViewModel and AppContainer, without the
 * screen. They check that imports copy files byte for byte and record size and SHA-256, and that a
 * repeated import adds no row. They also check that stored transcript JSON comes back as segments,
 * and that a saved session is read by a new container and removed on logout.
 */
package dev.recorder.app

import android.net.Uri
import dev.recorder.data.AccountSession
import dev.recorder.data.TranscriptEntity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Before fun setUp() = initWorkManager()

    @Test fun importCopiesHashesAndKeepsOneRowPerFile() {
        val model = RecorderViewModel(app)
        model.settled()
        model.enterLocalMode()
        model.settled()
        val first = wavFile("eins.wav", 1)
        // A different seed gives a second file with other content, so both files get their own
        // row.
        val second = wavFile("zwei.wav", 2, seed = 1)
        model.importFiles(listOf(first, second))
        assertEquals("2 Datei(en) lokal gespeichert.", model.settled().message)
        waitFor("two rows") { model.state.value.recordings.size == 2 }

        // Sorting by size pairs each row with its source, the first file being the smaller one.
        val rows = model.state.value.recordings.sortedBy { it.sizeBytes }
        listOf(first, second).zip(rows).forEach { (uri, row) ->
            val bytes = File(uri.path!!).readBytes()
            assertEquals(bytes.size.toLong(), row.sizeBytes)
            // The hash is computed again here on its own and must match the lowercase hex stored
            // on the row.
            assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, row.sha256)
            assertEquals(bytes.toList(), File(row.localPath).readBytes().toList())
            assertEquals(AccountSession.local().account, row.account)
        }
        assertEquals("eins.wav", rows[0].title)

        // The first file again, plus one that does not exist: the duplicate counts as saved but
        // adds no row, and the missing one is reported as failed.
        model.importFiles(listOf(first, Uri.fromFile(File(app.cacheDir, "fehlt.wav"))))
        val message = model.settled().message!!
        assertEquals(true, message.startsWith("1 Datei(en) lokal gespeichert. 1 Datei(en) konnten nicht importiert werden."))
        runBlocking { assertEquals(2, app.container.database.recordings().all(AccountSession.local().account).size) }
        // Still two copies on disk, so the duplicate's copy was deleted too.
        assertEquals(2, File(app.filesDir, "recordings").list()!!.size)
    }

    @Test fun storedTranscriptComesOutWithSegments() = runBlocking {
        val json = """{"language":"de","duration_seconds":42.5,"provider":"stub","model":"m","segments":[
            {"start_seconds":0,"end_seconds":30,"text":"Hallo","speaker_id":"S1"},
            {"start_seconds":30,"end_seconds":42.5,"text":"Tschüss"},
            {"start_seconds":42.5,"end_seconds":42.5,"text":"Ende","speaker_id":null}]}"""
        app.container.database.recordings().saveTranscript(TranscriptEntity("r1", json))
        // The transcript is stored before the flow is read, so first() returns at once.
        val transcript = RecorderViewModel(app).transcript("r1").first()
        assertEquals("de", transcript.language)
        assertEquals(42.5, transcript.durationSeconds, 0.0)
        assertEquals(listOf("Hallo", "Tschüss", "Ende"), transcript.segments.map { it.text })
        assertEquals(30.0, transcript.segments[1].startSeconds, 0.0)
        assertEquals("S1", transcript.segments[0].speakerId)
        // The second segment has no speaker_id and the third has a JSON null; both come out as
        // null.
        assertNull(transcript.segments[1].speakerId)
        assertNull(transcript.segments[2].speakerId)
    }

    @Test fun sessionSurvivesRestartAndLogoutClearsIt() {
        val session = AccountSession("https://rec.example", "u1", "a", "r")
        app.container.sessions.save(session)
        // A new container reads the session that the first one saved.
        assertEquals(session, AppContainer(app).sessions.load())

        val model = RecorderViewModel(app)
        model.enterLocalMode()
        assertEquals(AccountSession.local(), model.settled().session)
        // Local mode replaces the stored server session.
        assertEquals(AccountSession.local(), AppContainer(app).sessions.load())
        model.logout()
        assertNull(model.settled().session)
        assertNull(AppContainer(app).sessions.load())
    }
}
