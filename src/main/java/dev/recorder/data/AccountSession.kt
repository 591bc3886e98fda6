/*
 * Holds one server session; `account` joins base URL and user id into the key that other code
 * compares.
 */
package dev.recorder.data

data class AccountSession(val baseUrl: String, val userId: String, val access: String, val refresh: String) {
    val account: String get() = "$baseUrl|$userId"
    val isLocal: Boolean get() = baseUrl == "local://device"

    companion object {
        fun local() = AccountSession("local://device", "local", "", "")
    }
}
