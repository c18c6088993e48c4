package org.belrato.simplified.files

import java.io.File
import java.io.IOException

object FileUtilities {

    fun fileCopy(from: File, to: File) {
        from.copyTo(to, overwrite = true)
    }

    /**
     * Writes bytes to tmp, then renames tmp over file, so file never holds a partial write.
     */
    fun fileWriteBytesAtomically(file: File, tmp: File, bytes: ByteArray) {
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            throw IOException("Could not rename $tmp to $file")
        }
    }
}
