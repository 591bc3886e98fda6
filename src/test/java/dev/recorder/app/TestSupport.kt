package dev.recorder.app

import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

internal val app: RecorderApplication get() = ApplicationProvider.getApplicationContext()

// Robolectric makes a new Application for each test; lifecycle's AndroidViewModelFactory keeps the first in a static field.
class FreshViewModelFactory : ExternalResource() {
    override fun before() = ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
}

internal fun initWorkManager() {
    val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, config)
}

// Lets the main looper run until the condition holds.
internal fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

internal fun RecorderViewModel.settled(): ScreenState {
    shadowOf(Looper.getMainLooper()).idle()
    waitFor("the action") { !state.value.busy }
    return state.value
}

// One sync as the app queues it, run by WorkManager once the network constraint is met.
internal fun RecorderViewModel.syncOnce(): WorkInfo {
    settled()
    sync()
    val manager = WorkManager.getInstance(app)
    val id = manager.getWorkInfosForUniqueWork("recording-sync").get().single { !it.state.isFinished }.id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    lateinit var info: WorkInfo
    waitFor("the sync") {
        info = manager.getWorkInfoById(id).get()!!
        info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
    }
    return settled().let { info }
}

// A mono 16 kHz 16-bit WAV file of the given length; seed makes its bytes (and hash) differ.
internal fun wavFile(name: String, seconds: Int, seed: Int = 0): Uri {
    val data = ByteArray(seconds * 32_000) { ((it * (seed + 3)) % 251).toByte() }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.size)
    val file = File(app.cacheDir, name)
    file.writeBytes(header.array() + data)
    return Uri.fromFile(file)
}
