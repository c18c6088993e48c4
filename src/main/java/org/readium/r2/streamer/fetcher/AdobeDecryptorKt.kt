/*
 * Holds the decryption helper and the lock shared by FullAdobeResource. decryptFully unwraps the
 * bytes that were read and asks the license to decrypt them for the link. Any failure becomes a
 * Resource.Exception result.
 */
@file:JvmName("AdobeDecryptorKt")

package org.readium.r2.streamer.fetcher

import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

import org.readium.r2.adobe.license.License
import org.readium.r2.shared.fetcher.Resource
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.encryption.encryption
import org.readium.r2.shared.util.Try

/**
 * Process-wide: callers hold it around decryptFully, so decryptions of separate resources do not
 * overlap.
 */
internal val closeLock = ReentrantLock()

internal suspend fun decryptFully(license: License, data: Try<ByteArray, Resource.Exception>, link: Link, isDeflated: Boolean): Try<ByteArray, Resource.Exception> {

    return try {
        // A read failure is thrown here and caught below.
        val bytes = data.getOrThrow()
        val decrypted = license.decrypt(bytes, link)
        // A failed decryption is thrown, and so returned as a failure below.
        val transformed =
            if (decrypted.isSuccess)
                decrypted.getOrThrow()
            else
                throw decrypted.exceptionOrNull()!!

        Try.success(transformed)
    } catch (e: Exception) {
        Try.failure(Resource.Exception.wrap(e))
    } catch (e: OutOfMemoryError) {
        // Errors are not caught in general, only out-of-memory ones.
        Try.failure(Resource.Exception.wrap(e))
    }
}

/**
 * True only when the compression is "deflate" in any letter case; false when the encryption or its
 * compression is null.
 */
internal val Link.isDeflated:Boolean
    get() = (encryption?.compression)?.lowercase(Locale.ROOT) == "deflate"
