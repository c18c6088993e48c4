/*
 * Stand-in for the Readium Kotlin toolkit fork's content protection hook, which no registry
 * serves: the Streamer hands each opened publication to it.
 */
package org.readium.r2.shared.publication

import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.publication.asset.PublicationAsset

interface ContentProtection {
    /**
     * Returns the publication as it is to be read: unlocked, restricted, or untouched.
     */
    fun open(asset: PublicationAsset, publication: Publication, drm: DRM?, adeptEncryption: String?): Publication
}
