/*
 * Tests AdobeDecryptor.transform with a license on an Adobe-branded DRM. resourceUnder builds a
 * resource whose link says it is encrypted under a given scheme and whose stored bytes are a fixed
 * text. When the scheme matches the DRM's, reading goes through the license; otherwise the bytes
 * pass through.
 */
package org.readium.r2.streamer.fetcher

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.adobe.sdk.DRMError
import org.readium.r2.adobe.license.License
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.encryption.Encryption
import org.readium.r2.shared.util.Try
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdobeDecryptorTest {

    private val stored = "stored bytes".toByteArray()
    private val license = License("book.epub", "encryption.xml", "rights.xml")
    /**
     * The license is attached to the DRM, which hands it to the decryptor.
     */
    private val drm = DRM(DRM.Brand.adobe).apply { license = this@AdobeDecryptorTest.license }

    private fun resourceUnder(scheme: String) = object : Resource {
        // originalLength 42 differs from the stored size, so the tests can tell which length the
        // decryptor reports.
        val link = Link("/chapter.xhtml", properties = mapOf("encrypted" to Encryption("aes128-cbc", scheme, originalLength = 42)))

        override suspend fun link() = link

        override suspend fun read() = Try.success(stored)
    }

    @Test
    fun aProtectedResourceRefusedByAdobeFailsToRead() = runBlocking {
        val resource = resourceUnder(drm.scheme.rawValue)
        // The license refuses these bytes directly, with CONTENT_DECRYPT_ERROR.
        assertEquals(DRMError.CONTENT_DECRYPT_ERROR, license.decrypt(stored, resource.link).exceptionOrNull()!!.drmError)

        val decrypted = AdobeDecryptor(drm).transform(resource)
        assertTrue(decrypted.read().isFailure)
        // The protected resource reports the original length from the encryption entry, even
        // though its read fails.
        assertEquals(42L, decrypted.length().getOrThrow())
    }

    @Test
    fun aResourceUnderAnotherSchemePassesUntouched() = runBlocking {
        val decrypted = AdobeDecryptor(drm).transform(resourceUnder("http://example.org/other"))
        assertArrayEquals(stored, decrypted.read().getOrThrow())
        // Outside the scheme, the length is the stored byte count.
        assertEquals(stored.size.toLong(), decrypted.length().getOrThrow())
    }
}
