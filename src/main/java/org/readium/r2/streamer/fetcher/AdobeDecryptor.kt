/*
 * Wraps a publication resource so its bytes are decrypted with an Adobe license held by the DRM.
 * transform picks, for each resource, between the resource unchanged and a FullAdobeResource. A
 * FullAdobeResource passes the whole body to decryptFully while holding the shared closeLock, so
 * its decryptions run one at a time. Its length comes from the encryption metadata when that is
 * recorded.
 */
package org.readium.r2.streamer.fetcher

import org.readium.r2.adobe.license.License
import org.readium.r2.shared.fetcher.LazyResource
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.fetcher.TransformingResource
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.publication.encryption.encryption
import org.readium.r2.shared.util.Try

import timber.log.Timber

/**
 * A decorator decrypting the resources using the given [drm].
 */
class AdobeDecryptor(val drm: DRM) {

    fun transform(resource: Resource): Resource = LazyResource {
        val license = drm.license as? License
        val link = resource.link()

        Timber.tag("transform ### ").d(link.href)

        val mustBeTransformed = link.href.contains(".m4a")

        // Decrypts only when the license is an Adobe License and the link's encryption scheme
        // equals the DRM's scheme; a link with no encryption entry is returned unchanged.
        if (license != null &&
            link.encryption != null &&
            link.encryption!!.scheme == drm.scheme.rawValue) {
            FullAdobeResource(resource, license)
        } else {
            resource
        }
    }

    private class FullAdobeResource(resource: Resource, private val license: License) : TransformingResource(resource) {

        override suspend fun transform(data: Try<ByteArray, Resource.Exception>): Try<ByteArray, Resource.Exception> {
            closeLock.lock()
            val decrypted = decryptFully(license, data, resource.link(), resource.link().isDeflated)
            closeLock.unlock()
            return decrypted
        }

        override suspend fun length(): Try<Long, Resource.Exception> {
            // The recorded original length is used when present, with super.length() as the
            // fallback.
            resource.link().encryption?.originalLength
                ?.let { return Try.success(it) }
            return super.length()
        }
    }
}
