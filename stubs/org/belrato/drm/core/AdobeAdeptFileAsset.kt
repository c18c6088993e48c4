/*
 * Stand-in for the Adobe DRM SDK's org.belrato.drm.core.AdobeAdeptFileAsset, which no registry
 * serves: an EPUB file with the rights file of its loan.
 */
package org.belrato.drm.core

import java.io.File
import org.readium.r2.shared.publication.asset.FileAsset
import org.readium.r2.shared.publication.asset.PublicationAsset

class AdobeAdeptFileAsset(val fileAsset: FileAsset, val rightsFile: File) : PublicationAsset {
    override val file: File
        get() = fileAsset.file
}
