/*
 * Wraps the native decrypt call. The nypl_adobe library loads once, when the class is first
 * initialized. Any error other than NONE becomes a DRMException.
 */
package org.readium.adobe.sdk

class Adobe {
    companion object {
        init {
            System.loadLibrary("nypl_adobe")
        }
    }
    fun decrypt(root: String, link: String, encryption: String, rights: String, data: ByteArray): ByteArray {
        val result = nativeDecrypt(root, link, encryption, rights, data)
        // On NONE the payload must be non-null, or the !! throws.
        if (result.drmError == DRMError.NONE) {
            return result.result!!
        }
        throw DRMException(result.drmError)
    }

    external fun nativeDecrypt(root: String, link: String, encryption: String, rights: String, data: ByteArray): AdobeResult<ByteArray>
}
