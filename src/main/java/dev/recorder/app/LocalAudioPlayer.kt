/*
 * Renders a button that plays a local audio file with a MediaPlayer and stops it on a second tap.
 * All playback state is remembered per path, so a new path starts fresh. Playback is torn down on
 * lifecycle stop, on disposal, on completion, on error, and whenever phone capture becomes active.
 */
package dev.recorder.app

import android.media.MediaPlayer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun LocalAudioPlayer(path: String) {
    // remember(path) resets these four states when the path changes, while the DisposableEffect
    // keyed on the same path releases the old player.
    var player by remember(path) { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember(path) { mutableStateOf(false) }
    var loading by remember(path) { mutableStateOf(false) }
    var audioError by remember(path) { mutableStateOf<String?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val capture by PhoneRecordingService.state.collectAsState()

    // The observer reads player through its state at event time, so it releases whichever player
    // is current, not one captured at setup.
    DisposableEffect(path, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                release(player) { player = it }
                playing = false
                loading = false
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            release(player) { player = it }
            playing = false
            loading = false
        }
    }

    // This effect reruns only when capture.active changes, and stops playback each time it turns
    // true.
    LaunchedEffect(capture.active) {
        if (capture.active) {
            release(player) { player = it }
            playing = false
            loading = false
        }
    }

    // The button is disabled while preparing, so a second tap cannot create another player; it is
    // also disabled while capture is active or saving.
    OutlinedButton(
        onClick = {
            if (playing) {
                release(player) { player = it }
                playing = false
                loading = false
            } else {
                audioError = null
                try {
                    release(player) { player = it }
                    loading = true
                    val createdPlayer = MediaPlayer()
                    // The player is stored before setDataSource, so the catch block can release it
                    // if setDataSource or prepareAsync throws.
                    player = createdPlayer
                    createdPlayer.setDataSource(path)
                    // prepareAsync returns at once; playback begins only here.
                    createdPlayer.setOnPreparedListener {
                        it.start()
                        playing = true
                        loading = false
                    }
                    createdPlayer.setOnCompletionListener {
                        release(player) { player = it }
                        playing = false
                        loading = false
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    createdPlayer.setOnErrorListener { _, _, _ ->
                        audioError = "Diese Datei kann auf dem Handy nicht abgespielt werden."
                        release(player) { player = it }
                        playing = false
                        loading = false
                        true
                    }
                    createdPlayer.prepareAsync()
                } catch (_: Exception) {
                    audioError = "Audiodatei konnte nicht geöffnet werden."
                    release(player) { player = it }
                    playing = false
                    loading = false
                }
            }
        },
        enabled = !loading && !capture.active && !capture.saving,
    ) {
        Text(if (loading) "Audio wird geöffnet …" else if (playing) "Wiedergabe stoppen" else "Aufnahme anhören")
    }
    audioError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

// Frees the given player and clears the stored reference.
private fun release(player: MediaPlayer?, clear: (MediaPlayer?) -> Unit) {
    // A null player is skipped, but clear still runs, so the state ends up null either way.
    player?.release()
    clear(null)
}
