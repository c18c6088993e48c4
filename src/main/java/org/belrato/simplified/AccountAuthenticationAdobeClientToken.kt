package org.belrato.simplified

/**
 * The user name and password that Adobe's activation takes, given as "user|password".
 */
data class AccountAuthenticationAdobeClientToken(val rawToken: String) {

    val userName: String
        get() = rawToken.substringBefore("|")

    val password: String
        get() = rawToken.substringAfter("|", "")

    companion object {
        fun create(text: String): AccountAuthenticationAdobeClientToken = AccountAuthenticationAdobeClientToken(text)
    }
}
