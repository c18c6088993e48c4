/*
 * Pairs a native error code with its payload; an unlisted code makes drmError throw.
 */
package org.readium.adobe.sdk

data class AdobeResult<T>(val drmErrorCode: Int, val result: T) {
    val drmError: DRMError
        get() = DRMError.fromCode(drmErrorCode)!!
}
