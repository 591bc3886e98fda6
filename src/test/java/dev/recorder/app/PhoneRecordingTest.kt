/*
 * Robolectric tests of PhoneRecordingService driven by RecorderViewModel in local mode. The view
 * model asks for the service, and the test takes the started intent and runs it through a
 * ServiceController. The data the microphone would give is written into the capture file by hand.
 * The tests cover a full record, stop and import, a stop that yields no audio, and recovery of a
 * finished file left on disk.
 */
package dev.recorder.app

import android.content.Intent
import android.media.MediaRecorder
import dev.recorder.data.AccountSession
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class PhoneRecordingTest {
    private lateinit var model: RecorderViewModel

    /**
     * Local mode gives importFinished a stored session; without one the import would fail with the
     * sign-in message.
     */
    @Before fun setUp() {
        initWorkManager()
        model = RecorderViewModel(app)
        model.enterLocalMode()
        model.settled()
    }

    // The system starts the service with the intent that the app sent.
    private fun startedService(): Intent = shadowOf(app).nextStartedService.also {
        assertEquals(PhoneRecordingService::class.java.name, it.component!!.className)
    }

    private fun stop(service: ServiceController<PhoneRecordingService>) {
        model.stopPhoneRecording()
        // The stop intent goes to the same service instance that started the capture, with startId
        // 2.
        service.withIntent(startedService()).startCommand(0, 2)
    }

    @Test fun recordStopSaveAndImport() {
        model.startPhoneRecording()
        val service = Robolectric.buildService(PhoneRecordingService::class.java, startedService()).create().startCommand(0, 1)
        val started = PhoneRecordingService.state.value
        assertTrue(started.active)
        assertTrue(started.startedAt > 0)

        // Sign-out is refused while a capture runs, and the local session stays in place.
        model.logout()
        assertEquals("Bitte die Handy-Aufnahme zuerst stoppen und speichern.", model.settled().message)
        assertEquals(AccountSession.local(), model.state.value.session)

        // Robolectric's recorder writes no bytes: put there what the microphone would have recorded.
        File(app.filesDir, "phone-recordings/${started.startedAt}.m4a.part").writeBytes(ByteArray(4_000) { it.toByte() })
        val seen = mutableListOf<PhoneCaptureState>()
        // An unconfined collector sees each state value as it is set, including the short saving
        // phase that waitFor alone could miss.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { PhoneRecordingService.state.collect { seen += it } }
        stop(service)
        waitFor("the import") { !PhoneRecordingService.state.value.saving }
        watcher.cancel()
        // Proves that stop() passed through saving with active already false.
        assertTrue(seen.any { it.saving && !it.active })
        assertEquals("Handy-Aufnahme gespeichert.", PhoneRecordingService.state.value.message)
        waitFor("the row") { model.state.value.recordings.size == 1 }
        val row = model.state.value.recordings.single()
        // The 4,000 bytes written by hand arrive unchanged in the repository.
        assertEquals(4_000L, row.sizeBytes)
        assertEquals("audio/mp4", row.mimeType)
        assertTrue(row.title.startsWith("Handy-Aufnahme "))
        // Renamed, imported and deleted: nothing is left in the capture folder.
        assertEquals(0, File(app.filesDir, "phone-recordings").list()!!.size)
    }

    // A phone's recorder throws from stop() when it got no audio, and leaves its output file behind.
    @Test @Config(shadows = [RecorderWithoutAudio::class]) fun recordingWithoutAudioEndsInAMessage() {
        model.startPhoneRecording()
        val service = Robolectric.buildService(PhoneRecordingService::class.java, startedService()).create().startCommand(0, 1)
        // The bytes are written, but the failing stop() deletes the file, so the rename finds
        // nothing.
        File(app.filesDir, "phone-recordings/${PhoneRecordingService.state.value.startedAt}.m4a.part").writeBytes(ByteArray(40))
        stop(service)
        waitFor("the end of saving") { !PhoneRecordingService.state.value.saving }
        // The check message from stop() reaches the state through the failed import.
        assertEquals("Handy-Aufnahme konnte nicht gespeichert werden: Die Aufnahme enthält keine Audiodaten.", PhoneRecordingService.state.value.message)
        assertFalse(PhoneRecordingService.state.value.active)
        assertTrue(model.state.value.recordings.isEmpty())
    }

    @Test fun finishedRecordingLeftBehindIsRecovered() {
        // A finished ".m4a" and an unfinished ".part" are left as after a crash; only the ".m4a"
        // is imported, which its 3,000 bytes confirm.
        val left = File(app.filesDir, "phone-recordings/1700000000000.m4a").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(3_000) { 7 }) }
        File(app.filesDir, "phone-recordings/1700000001000.m4a.part").writeBytes(ByteArray(10))
        model.recoverPhoneRecordings()
        model.settled()
        waitFor("the recovered row") { model.state.value.recordings.size == 1 }
        assertEquals(3_000L, model.state.value.recordings.single().sizeBytes)
        // The source file is deleted once it has been imported.
        assertFalse(left.exists())
        // A second recovery finds no ".m4a" left, so the count stays at one.
        runBlocking { PhoneRecordingService.recoverFinished(app) }
        assertEquals(1, model.state.value.recordings.size)
    }
}

@Implements(MediaRecorder::class)
class RecorderWithoutAudio : ShadowMediaRecorder() {
    @Implementation override fun stop(): Unit = throw RuntimeException("stop failed.")
}
