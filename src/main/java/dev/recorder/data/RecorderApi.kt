/*
 * Connects to the recorder server over OkHttp and keeps the resulting `AccountSession` in
 * `SessionStore`. `login` checks the address, posts the credentials and saves the tokens.
 * `request` loads the stored session by account key and sends the call with a bearer token. On a
 * 401 it calls `refresh` once and retries. Every HTTP call goes through `exchange`. `login`,
 * `refresh` and `logout` are synchronized on the instance, so they never overlap one another.
 */
package dev.recorder.data

import java.io.IOException
import java.net.ConnectException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RecorderApi(private val store: SessionStore, private val allowEmulatorHttp: Boolean) {
    /**
     * Redirects are disabled, so a 3xx answer comes back as its status code and ends in an
     * `ApiException` instead of being followed.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val jsonType = "application/json".toMediaType()

    /**
     * Returns the status code and body text, or an empty string when there is no body; timeouts
     * and other IOExceptions pass through unchanged.
     */
    private fun exchange(base: String, path: String, method: String, body: RequestBody?, token: String?): Pair<Int, String> {
        val request = Request.Builder().url(base + path).method(method, body).apply {
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        return try {
            client.newCall(request).execute().use { response -> response.code to (response.body?.string() ?: "") }
        } catch (error: SSLException) {
            throw IOException("Die sichere Serververbindung konnte nicht geprüft werden. Bitte Serveradresse und HTTPS-Zertifikat prüfen.", error)
        } catch (error: ConnectException) {
            throw IOException("Der Server ist nicht erreichbar. Deine lokal gespeicherten Aufnahmen bleiben erhalten.", error)
        }
    }

    @Synchronized
    fun login(url: String, email: String, password: String): AccountSession {
        val parsed = url.trim().trimEnd('/').toHttpUrl()
        require(parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.query == null && parsed.fragment == null) { "Bitte eine Serveradresse ohne Zugangsdaten oder Parameter eingeben." }
        require(parsed.encodedPath == "/") { "Bitte nur die Serveradresse ohne API-Pfad eingeben." }
        // Plain HTTP is accepted only when `allowEmulatorHttp` is set and the host is the emulator
        // loopback alias or localhost.
        require(parsed.isHttps || (allowEmulatorHttp && parsed.host in setOf("10.0.2.2", "localhost", ""))) { "Der Server muss HTTPS verwenden." }
        // `toString` adds back the trailing slash for the root path, so it is stripped again
        // before paths like /api/v1/auth/login are appended.
        val base = parsed.toString().trimEnd('/')
        val body = JSONObject().put("email", email).put("password", password).toString().toRequestBody(jsonType)
        val (code, raw) = exchange(base, "/api/v1/auth/login", "POST", body, null)
        if (code !in 200..299) throw ApiException(code, if (code == 401) "E-Mail oder Passwort ist falsch." else "Anmeldung fehlgeschlagen ($code).")
        val json = JSONObject(raw)
        // Saves the new session before returning it, so later `request` calls can find it by its
        // account key.
        return AccountSession(base, json.getString("user_id"), json.getString("access_token"), json.getString("refresh_token")).also(store::save)
    }

    @Synchronized
    private fun refresh(account: String, oldAccess: String): AccountSession {
        // If the store now holds another account or none at all, renewal is refused and the user
        // must log in again.
        val current = store.load()?.takeIf { it.account == account } ?: throw LoginRequired()
        // Another caller already renewed the token in the meantime.
        if (current.access != oldAccess) return current
        // Because `refresh` is synchronized, concurrent 401s on the same token queue up here, and
        // only the first one posts the refresh token.
        val body = JSONObject().put("refresh_token", current.refresh).toString().toRequestBody(jsonType)
        val (code, raw) = exchange(current.baseUrl, "/api/v1/auth/refresh", "POST", body, null)
        if (code == 401) throw LoginRequired()
        if (code !in 200..299) throw ApiException(code, "Sitzung konnte nicht erneuert werden ($code).")
        val json = JSONObject(raw)
        // Both tokens are taken from the response and saved, so the next renewal uses the new
        // refresh token.
        return current.copy(access = json.getString("access_token"), refresh = json.getString("refresh_token")).also(store::save)
    }

    fun request(account: String, path: String, method: String = "GET", body: JSONObject? = null, bytes: ByteArray? = null): JSONObject {
        // A request started before a logout or an account switch fails here because the account
        // key no longer matches.
        val session = store.load()?.takeIf { it.account == account } ?: throw LoginRequired()
        if (session.isLocal) error("Im lokalen Testmodus ist kein Server verbunden.")
        // Raw bytes take priority over a JSON body. POST and PUT without either still get an empty
        // body, because OkHttp rejects those methods with a null body.
        val payload = when {
            bytes != null -> bytes.toRequestBody("application/octet-stream".toMediaType())
            body != null -> body.toString().toRequestBody(jsonType)
            method in setOf("POST", "PUT") -> ByteArray(0).toRequestBody(null)
            else -> null
        }
        var result = exchange(session.baseUrl, path, method, payload, session.access)
        // There is only one retry: `refresh` either returns a renewed session or throws, and a
        // second 401 falls through to the error below.
        if (result.first == 401) refresh(account, session.access).let { result = exchange(it.baseUrl, path, method, payload, it.access) }
        val (code, raw) = result
        if (code !in 200..299) {
            val message = when(code){401->"Bitte erneut am Server anmelden."; 413->"Die Datei oder der Uploadblock ist zu groß."; 503->"Der angeforderte Dienst ist auf dem Server noch nicht verfügbar."; else->"Serveranfrage fehlgeschlagen ($code). Bitte erneut versuchen."}
            throw ApiException(code, message)
        }
        // An empty 2xx body, such as a 204, yields an empty `JSONObject` instead of a parse error.
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    @Synchronized
    fun logout() {
        try {
            // Only a server session posts its refresh token to the logout endpoint, and the
            // response status is ignored.
            store.load()?.takeIf { !it.isLocal }?.let { session ->
                val body = JSONObject().put("refresh_token", session.refresh).toString().toRequestBody(jsonType)
                exchange(session.baseUrl, "/api/v1/auth/logout", "POST", body, null)
            }
        } finally {
            // The store is cleared even when the logout call throws, so the device is signed out
            // either way.
            store.clear()
        }
    }
}
