/*
 * Signals that the stored session is missing or rejected, so the user must sign in again.
 */
package dev.recorder.data

import java.io.IOException

class LoginRequired : IOException("Bitte erneut anmelden.")
