/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.Link, which no
 * registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.publication

/**
 * A resource of a publication: href from the root of the EPUB, starting with "/".
 */
data class Link(
    val href: String,
    val type: String? = null,
    val title: String? = null,
    val children: List<Link> = emptyList(),
    val properties: Map<String, Any> = emptyMap()
)
