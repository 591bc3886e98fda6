/*
 * Renders the list header item as a rounded Card filled with Forest, and hands its contents to
 * RecordingsHeaderContent built from the same recordings list. An instance fits wherever a
 * lazy-list item content lambda is expected.
 */
package dev.recorder.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.recorder.data.RecordingEntity

internal class RecordingsHeader(
  private val recordings: List<RecordingEntity>,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    Card(
      shape = RoundedCornerShape(24.dp),
      colors = CardDefaults.cardColors(containerColor = Forest),
      content = { RecordingsHeaderContent(recordings).invoke(this) },
    )
  }
}
