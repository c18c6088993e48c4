/*
 * Stand-in for the Adobe DRM SDK's org.belrato.drm.adobe.AdobeAdeptContentProtection, which no
 * registry serves: it unlocks an Adobe-protected EPUB with the project's License and
 * AdobeDecryptor.
 */
package org.belrato.drm.adobe

import org.belrato.drm.core.AdobeAdeptFileAsset
import org.readium.r2.adobe.license.License
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.publication.ContentProtection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.asset.PublicationAsset
import org.readium.r2.shared.publication.encryption.encryption
import org.readium.r2.streamer.fetcher.AdobeDecryptor

class AdobeAdeptContentProtection : ContentProtection {

    /**
     * A publication with resources under Adobe's scheme gets a License in drm and its resources
     * decrypted; without its rights file it stays restricted. Others are left untouched.
     */
    override fun open(asset: PublicationAsset, publication: Publication, drm: DRM?, adeptEncryption: String?): Publication {
        val links = publication.readingOrder + publication.resources
        if (drm == null || links.none { it.encryption?.scheme == drm.scheme.rawValue }) {
            return publication
        }
        val rights = (asset as? AdobeAdeptFileAsset)?.rightsFile
        if (rights == null || !rights.exists()) {
            publication.restriction = SecurityException("The Adobe rights file of ${asset.file.name} is missing")
            return publication
        }
        drm.license = License(asset.file.path, adeptEncryption ?: "", rights.path)
        val decryptor = AdobeDecryptor(drm)
        val fetcher = publication.fetcher
        publication.fetcher = { link -> decryptor.transform(fetcher(link)) }
        return publication
    }
}
