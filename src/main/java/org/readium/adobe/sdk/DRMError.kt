/*
 * Lists the error codes that the native decrypt returns, with NONE (0) meaning success. fromCode
 * looks a code up in a map built from all entries.
 */
package org.readium.adobe.sdk

enum class DRMError(val code: Int) {
    NONE(0),
    CONTENT_DECRYPT_ERROR(151),
    CONTENT_DECRYPT_ERROR1(101),
    CONTENT_DECRYPT_ERROR2(102),
    CONTENT_DECRYPT_ERROR3(103),
    CONTENT_DECRYPT_ERROR4(104),
    CONTENT_DECRYPT_ERROR5(105),
    CONTENT_DECRYPT_ERROR6(106),
    CONTENT_DECRYPT_ERROR7(107),
    CONTENT_DECRYPT_ERROR8(108),
    CONTENT_DECRYPT_ERROR9(109),
    CONTENT_DECRYPT_ERROR10(110),
    UNKNOWN(500);

    companion object {
        /**
         * Built once from values(); fromCode returns null for any code not listed here, such as
         * 200.
         */
        private val codeMappping =
            values().map { it.code to it }.toMap()

        fun fromCode(code: Int): DRMError? = codeMappping[code]
    }
}
