/*
 * Declares an internal exception type with no message or cause.
 */
package dev.recorder.app

internal class DeletionRequested : Exception()
