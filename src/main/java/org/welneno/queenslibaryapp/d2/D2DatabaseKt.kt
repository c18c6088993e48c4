/*
 * Gives the current UTC time as an ISO 8601 string, built fresh on each read.
 */
@file:JvmName("D2DatabaseKt")

package org.welneno.queenslibaryapp.d2

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

val UTCDateNow: String
    get() = DateTime(DateTimeZone.UTC).toString()
