/*
 * Serves an in-memory byte array to Android media playback, and close does nothing because no
 * resource is held.
 */
package com.rentaria.d2

import android.media.MediaDataSource

class MediaOverlayDataSource(val data: ByteArray) : MediaDataSource() {

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) return -1
        // Reads are clipped at the end of the array. With 100 bytes, position 90 and size 20, end
        // is 110, so 10 bytes are copied.
        var end: Int = (size + position).toInt()
        var readSize = size
        if (end > data.size) {
            readSize -= (end - data.size)
        }
        System.arraycopy(data, position.toInt(), buffer, offset, readSize)
        return readSize
    }

    override fun getSize(): Long {
        return data.size.toLong()
    }

    override fun close() {
    }
}
