/*
 * Bundles timed transcript segments with a language, a duration in seconds, a provider and a
 * model.
 */
package dev.recorder.model

data class Transcript(
    val language: String,
    val durationSeconds: Double,
    val segments: List<TranscriptSegment>,
    val provider: String,
    val model: String,
)
