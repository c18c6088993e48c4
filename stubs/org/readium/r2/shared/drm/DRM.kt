/*
 * Stand-in for the Readium Kotlin toolkit fork's org.readium.r2.shared.drm.DRM, which no registry
 * serves: only the members that the project calls.
 */
package org.readium.r2.shared.drm

/**
 * A DRM brand, the encryption scheme it marks resources with, and the license a content
 * protection sets for an opened publication.
 */
class DRM(val brand: Brand) {
    enum class Brand {
        adobe
    }

    enum class Scheme(val rawValue: String) {
        adobe("http://ns.adobe.com/adept")
    }

    val scheme: Scheme
        get() = Scheme.valueOf(brand.name)

    var license: Any? = null
}
