/*
 * Hashes a string's default-charset bytes with SHA-256 and returns lowercase hex.
 */
package com.rentaria.d2.extensions

import java.security.MessageDigest

fun String.sha256(): String =
  hashString(this)

private fun hashString(input: String): String =
  MessageDigest
    .getInstance("SHA-256")
    .digest(input.toByteArray())
    .fold("", { str: String, it: Byte -> str + "%02x".format(it) })
