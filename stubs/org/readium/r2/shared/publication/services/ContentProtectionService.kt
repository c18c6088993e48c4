/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.services
 * content protection service, which no registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.publication.services

import org.readium.r2.shared.publication.Publication

val Publication.isRestricted: Boolean
    get() = restriction != null

val Publication.protectionError: Exception?
    get() = restriction
