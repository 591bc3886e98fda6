/*
 * Carries the HTTP status code together with a user-facing message for a failed server call.
 */
package dev.recorder.data

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
