/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.epub.EpubLayout,
 * which no registry serves.
 */
package org.readium.r2.shared.publication.epub

/**
 * The rendition:layout of an EPUB.
 */
enum class EpubLayout {
    FIXED,
    REFLOWABLE
}
