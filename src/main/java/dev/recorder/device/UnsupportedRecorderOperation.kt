/*
 * Signals an unsupported operation through UnsupportedOperationException, carrying a message the
 * caller supplies.
 */
package dev.recorder.device

class UnsupportedRecorderOperation(
    message: String,
) : UnsupportedOperationException(message)
