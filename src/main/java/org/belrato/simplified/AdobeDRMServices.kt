package org.belrato.simplified

import android.content.Context
import android.content.res.Resources
import org.belrato.drm.core.AdobeAdeptExecutor
import org.belrato.drm.core.AdobeAdeptExecutorType
import org.welneno.queenslibaryapp.R

object AdobeDRMServices {

    /**
     * The package that Adobe's DRM is licensed to when it is not the app's own, or null.
     */
    fun getPackageOverride(resources: Resources): String? =
        resources.getString(R.string.adobe_package_override).ifEmpty { null }

    fun newAdobeDRMOrNull(context: Context, packageOverride: String?): AdobeAdeptExecutorType =
        AdobeAdeptExecutor(packageOverride ?: context.packageName)
}
