/*
 * Presents a nullable transcript flow as a nullable JSON flow by passing upstream values through
 * SummaryFlowCollector.
 */
package dev.recorder.app

import dev.recorder.data.TranscriptEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

class SummaryFlow(private val upstream: Flow<TranscriptEntity?>) : Flow<JSONObject?> {
    override suspend fun collect(collector: FlowCollector<JSONObject?>) {
        // Each collect call starts its own upstream collection around this collector.
        upstream.collect(SummaryFlowCollector(collector))
    }
}
