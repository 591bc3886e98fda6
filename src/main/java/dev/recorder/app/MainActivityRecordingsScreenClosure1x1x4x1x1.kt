package dev.recorder.app

import dev.recorder.data.RecordingEntity

internal class MainActivityRecordingsScreenClosure1x1x4x1x1(
  private val open: (String) -> Unit,
  private val recording: RecordingEntity,
) : () -> Unit {
  override fun invoke() {
    open(recording.id)
  }
}
