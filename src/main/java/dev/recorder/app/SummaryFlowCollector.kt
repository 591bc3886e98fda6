/*
 * Turns a collector of JSON summaries into a collector of transcripts by parsing each emitted
 * transcript and forwarding only its summary object.
 */
package dev.recorder.app

import dev.recorder.data.TranscriptEntity

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class SummaryFlowCollector(private val downstream: FlowCollector<JSONObject?>) : FlowCollector<TranscriptEntity?> {
    override suspend fun emit(value: TranscriptEntity?) {
        // A null transcript or a missing "summary" object sends null downstream, and malformed
        // JSON throws.
        downstream.emit(value?.let { JSONObject(it.json).optJSONObject("summary") })
    }
}
