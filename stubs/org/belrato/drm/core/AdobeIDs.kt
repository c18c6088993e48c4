/*
 * Stand-in for the Adobe DRM SDK's identifier types (org.belrato.drm.core), which no registry
 * serves.
 */
package org.belrato.drm.core

data class AdobeUserID(val value: String?)

data class AdobeDeviceID(val value: String?)

data class AdobeVendorID(val value: String?)
