/*
 * Draws one recording as a padded row: an icon on a rounded tile, a text column with title, date
 * and status, and a trailing chevron. Because it is a composable ColumnScope lambda, an instance
 * can be passed directly as the content of a Column-based container such as a Card.
 */
package dev.recorder.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.recorder.data.RecordingEntity

internal class RecordingCardContent(
  private val recording: RecordingEntity,
) : @Composable ColumnScope.() -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
      Row(
        modifier = Modifier
          .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        Box(
          modifier = Modifier
            .size(44.dp)
            .background(Color(0xFFEDF2E8), RoundedCornerShape(12.dp)),
          contentAlignment = Alignment.Center,
        ) {
          // A null contentDescription makes accessibility services skip this icon.
          Icon(
            Icons.Outlined.GraphicEq,
            contentDescription = null,
            tint = Forest,
          )
        }
        // weight(1f) gives this column all the row width left after the 44dp tile, the chevron and
        // the two 14dp gaps, which keeps the chevron at the right edge.
        Column(
          modifier = Modifier
            .weight(1f),
          verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          // maxLines = 2 stops a long title from growing the card beyond two lines.
          Text(recording.title, fontWeight = FontWeight.SemiBold, maxLines = 2)
          Text(
            text = date(recording.createdAt),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
          // The status uses the theme's error color whenever recording.error is non-null, and
          // otherwise Forest, matching the tile icon.
          Text(
            text = statusLabel(recording),
            color = if (recording.error != null) MaterialTheme.colorScheme.error else Forest,
            style = MaterialTheme.typography.labelMedium,
          )
        }
        // This is the only element in the row with a description, so it carries the card's action
        // for screen readers.
        Icon(
          Icons.Outlined.ChevronRight,
          contentDescription = "Öffnen",
          tint = Color.Gray,
        )
      }
  }
}
