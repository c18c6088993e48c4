/*
 * Carries the DRMError that made Adobe.decrypt fail, so callers can branch on it.
 */
package org.readium.adobe.sdk

class DRMException(val drmError: DRMError) : Exception()
