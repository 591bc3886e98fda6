package dev.recorder.app

import android.app.Application
import androidx.work.Configuration

class RecorderApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    // No manifest merging here: WorkManager is initialized on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
