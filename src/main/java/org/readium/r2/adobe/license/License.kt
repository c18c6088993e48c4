package org.readium.r2.adobe.license

import org.readium.adobe.sdk.Adobe
import org.readium.adobe.sdk.DRMException
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.Try

/**
 * The Adobe license of one publication: the EPUB at root, its encryption.xml and its rights.xml.
 */
class License(val root: String, val encryption: String, val rights: String) {

    /**
     * Decrypts the bytes of link; a refusal of Adobe's library is a failure.
     */
    fun decrypt(data: ByteArray, link: Link): Try<ByteArray, DRMException> {
        return try {
            Try.success(Adobe().decrypt(root, link.href, encryption, rights, data))
        } catch (e: DRMException) {
            Try.failure(e)
        }
    }
}
