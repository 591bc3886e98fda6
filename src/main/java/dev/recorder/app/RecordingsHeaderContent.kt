/*
 * Draws the recordings screen's header as column content: it counts the given rows by their stored
 * state names and shows the totals in two white lines of text.
 */
package dev.recorder.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.recorder.data.RecordingEntity
import dev.recorder.model.ProcessingState
import dev.recorder.model.TransferState

// Header card: how many recordings, how many are transcribed or still in work.
internal class RecordingsHeaderContent(
  private val recordings: List<RecordingEntity>,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
    // The entity keeps states as strings, so they are compared by enum name.
    val ready = recordings.count { it.processingState == ProcessingState.READY.name }
    // A row counts once here even if several conditions hold, but an uploading row that is also
    // READY counts in both numbers. For example, rows READY, QUEUED and UPLOADING give "3
    // Aufnahme(n) · 1 transkribiert · 2 in Arbeit".
    val working = recordings.count {
      it.transferState == TransferState.UPLOADING.name ||
        it.processingState == ProcessingState.QUEUED.name ||
        it.processingState == ProcessingState.TRANSCRIBING.name
    }
    Column(
      modifier = Modifier.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Text("Aufnahmen", color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
      Text("${recordings.size} Aufnahme(n) · $ready transkribiert · $working in Arbeit", color = Color.White)
    }
  }
}
