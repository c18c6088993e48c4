/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.publication.asset, which no
 * registry serves: only the members that the project calls.
 */
package org.readium.r2.shared.publication.asset

import java.io.File
import org.readium.r2.shared.util.mediatype.MediaType

/**
 * A publication to open, from its file.
 */
interface PublicationAsset {
    val file: File
}

class FileAsset(override val file: File, val mediaType: MediaType? = null) : PublicationAsset
