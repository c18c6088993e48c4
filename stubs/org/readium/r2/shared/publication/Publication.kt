/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.Publication,
 * which no registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.publication

import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.publication.epub.EpubLayout

/**
 * An opened publication: its metadata, its links, and the resources behind them, read through
 * fetcher (which a content protection may replace).
 */
class Publication(
    val metadata: Metadata,
    val readingOrder: List<Link>,
    val tableOfContents: List<Link>,
    val resources: List<Link>,
    internal var fetcher: (Link) -> Resource
) {
    data class Metadata(val identifier: String?, val title: String, val layout: EpubLayout = EpubLayout.REFLOWABLE)

    /**
     * Why a content protection keeps the publication closed, or null.
     */
    internal var restriction: Exception? = null

    fun linkWithHref(href: String): Link? =
        (readingOrder + resources).firstOrNull { it.href == href }

    fun get(link: Link): Resource = fetcher(link)

    override fun toString(): String = "Publication(${metadata.identifier}, ${metadata.title})"
}
