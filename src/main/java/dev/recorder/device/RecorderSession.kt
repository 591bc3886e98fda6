package dev.recorder.device

// A connection to a recorder, handed out by a RecorderProvider.
interface RecorderSession
