/*
 * Creates one shared instance of each app-wide dependency on construction, handing the session
 * store to the API client and the Room DAO to the recording repository.
 */
package dev.recorder.app

import android.content.Context
import androidx.room.Room
import dev.recorder.ble.BleDiscovery
import dev.recorder.data.RecorderApi
import dev.recorder.data.RecorderDatabase
import dev.recorder.data.RecordingRepository
import dev.recorder.data.SessionStore

class AppContainer(context: Context) {
    val database: RecorderDatabase = Room
        .databaseBuilder(context, RecorderDatabase::class.java, "recorder.db")
        .build()
    val sessions = SessionStore(context)
    /**
     * Kotlin runs property initializers in order, so sessions must stay declared above api.
     */
    val api = RecorderApi(sessions, BuildConfig.DEBUG)
    val recordings = RecordingRepository(context, database.recordings())
    val ble = BleDiscovery(context)
}
