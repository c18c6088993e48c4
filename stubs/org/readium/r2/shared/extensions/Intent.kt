/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.extensions for intents,
 * which no registry serves: a publication is not parcelable, so the intent carries a key to it.
 */
package org.readium.r2.shared.extensions

import android.content.Intent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.readium.r2.shared.publication.Publication

private val publications = ConcurrentHashMap<String, Publication>()

fun Intent.putPublication(publication: Publication) {
    val key = UUID.randomUUID().toString()
    publications[key] = publication
    putExtra("publication", key)
}

fun Intent.getPublication(): Publication? = getStringExtra("publication")?.let { publications[it] }
