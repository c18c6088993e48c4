/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.encryption,
 * which no registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.publication.encryption

import org.readium.r2.shared.publication.Link

/**
 * How a resource is encrypted, as META-INF/encryption.xml says.
 */
data class Encryption(
    val algorithm: String,
    val scheme: String? = null,
    val originalLength: Long? = null,
    val compression: String? = null
)

val Link.encryption: Encryption?
    get() = properties["encrypted"] as? Encryption
