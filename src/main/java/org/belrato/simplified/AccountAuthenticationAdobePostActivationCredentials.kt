package org.belrato.simplified

import org.belrato.drm.core.AdobeDeviceID
import org.belrato.drm.core.AdobeUserID

/**
 * A snapshot of the credentials and metadata associated
 * with a single Adobe ACT device.
 */
 
data class AccountAuthenticationAdobePostActivationCredentials(

    /**
     * The device ID of the device
     */

  val deviceID: AdobeDeviceID,

    /**
     * The user ID of the user
     */

  val userID: AdobeUserID)
