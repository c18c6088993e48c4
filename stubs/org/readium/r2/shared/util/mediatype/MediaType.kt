/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.util.mediatype.MediaType,
 * which no registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.util.mediatype

class MediaType(val string: String) {
    companion object {
        val EPUB = MediaType("application/epub+zip")
    }
}
