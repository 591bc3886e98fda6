/*
 * Callback object passing the recording's id to the given open function.
 */
package dev.recorder.app

import dev.recorder.data.RecordingEntity

internal class OpenRecording(
  private val open: (String) -> Unit,
  private val recording: RecordingEntity,
) : () -> Unit {
  override fun invoke() {
    open(recording.id)
  }
}
