/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.Injectable, which no
 * registry serves: only the members that the project calls.
 */
package org.readium.r2.shared

/**
 * A kind of resource that the server links into every HTML page; rawValue is the folder it is
 * served under.
 */
enum class Injectable(val rawValue: String) {
    Script("scripts"),
    Style("styles")
}
