/*
 * Persists one AccountSession in a private preferences file as four strings: save writes them,
 * load rebuilds the session, and clear erases them all.
 */
package dev.recorder.data

import android.content.Context

// Keeps the signed-in (or local) session across restarts.
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun load(): AccountSession? {
        // Only a missing baseUrl yields null; any other missing key loads as an empty string.
        val baseUrl = prefs.getString("baseUrl", null) ?: return null
        return AccountSession(
            baseUrl,
            prefs.getString("userId", null).orEmpty(),
            prefs.getString("access", null).orEmpty(),
            prefs.getString("refresh", null).orEmpty(),
        )
    }

    fun save(session: AccountSession) {
        // commit writes synchronously, before save returns.
        prefs.edit()
            .putString("baseUrl", session.baseUrl)
            .putString("userId", session.userId)
            .putString("access", session.access)
            .putString("refresh", session.refresh)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
