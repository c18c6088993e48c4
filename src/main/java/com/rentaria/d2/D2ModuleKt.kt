/*
 * Holds process-wide server state shared with D2Module: the chosen port, the lateinit server, and
 * checks that avoid reading it before it is assigned.
 */
@file:JvmName("D2ModuleKt")

package com.rentaria.d2

import android.content.SharedPreferences
import org.readium.r2.streamer.server.Server

var r2ServerPort = 0
fun isServerInitializedAndAlive(): Boolean {
    if (::r2server.isInitialized) {
        if (r2server.isAlive) return true
    }
    return false
}

lateinit var r2server: Server

fun isServerInitialized(): Boolean {
    return ::r2server.isInitialized
}
lateinit var preferences: SharedPreferences
