/*
 * Marks a span of text by its start and end seconds, with an optional speaker.
 */
package dev.recorder.model

data class TranscriptSegment(
    val startSeconds: Double,
    val endSeconds: Double,
    val text: String,
    val speakerId: String? = null,
)
