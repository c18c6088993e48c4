/*
 * Stand-in for the Adobe DRM SDK's executor (org.belrato.drm.core), which no registry serves.
 * Adobe's SDK and its activation and fulfilment servers are a licence server that is not rebuilt:
 * AdobeAdeptExecutor runs each procedure on its own thread against a connector that refuses every
 * request with an Adobe error code.
 */
package org.belrato.drm.core

import java.io.File
import java.util.concurrent.Executors

/**
 * Runs procedures, one at a time, against the SDK's connector.
 */
interface AdobeAdeptExecutorType {
    fun execute(procedure: (AdobeAdeptConnectorType) -> Unit)
}

/**
 * The SDK's requests; each answers through its receiver.
 */
interface AdobeAdeptConnectorType {
    fun activateDevice(receiver: AdobeAdeptReceiverType, vendorID: AdobeVendorID, userName: String, password: String)

    fun deactivateDevice(receiver: AdobeAdeptReceiverType, vendorID: AdobeVendorID, userID: AdobeUserID, userName: String, password: String)

    fun getDeviceActivations(receiver: AdobeAdeptReceiverType)

    fun fulfill(receiver: AdobeAdeptReceiverType, acsm: ByteArray, userID: AdobeUserID, file: File)
}

/**
 * Receives a request's results, then onComplete, or onError with an Adobe error code.
 */
interface AdobeAdeptReceiverType {
    fun onActivation(userID: AdobeUserID, deviceID: AdobeDeviceID)

    fun onFulfillment(file: File, loan: AdobeAdeptLoan)

    fun onComplete()

    fun onError(errorCode: String)
}

/**
 * A fulfilled loan; serialized is its rights document.
 */
class AdobeAdeptLoan(val serialized: ByteArray)

/**
 * The SDK is licensed to packageName; without Adobe's SDK every request is refused.
 */
class AdobeAdeptExecutor(val packageName: String) : AdobeAdeptExecutorType {

    private val thread = Executors.newSingleThreadExecutor { Thread(it, "adobe-adept").apply { isDaemon = true } }

    private val connector = object : AdobeAdeptConnectorType {
        private fun refuse(receiver: AdobeAdeptReceiverType) =
            receiver.onError("E_ADEPT_NOT_READY no Adobe DRM for $packageName")

        override fun activateDevice(receiver: AdobeAdeptReceiverType, vendorID: AdobeVendorID, userName: String, password: String) = refuse(receiver)

        override fun deactivateDevice(receiver: AdobeAdeptReceiverType, vendorID: AdobeVendorID, userID: AdobeUserID, userName: String, password: String) = refuse(receiver)

        override fun getDeviceActivations(receiver: AdobeAdeptReceiverType) = refuse(receiver)

        override fun fulfill(receiver: AdobeAdeptReceiverType, acsm: ByteArray, userID: AdobeUserID, file: File) = refuse(receiver)
    }

    override fun execute(procedure: (AdobeAdeptConnectorType) -> Unit) {
        thread.execute { procedure(connector) }
    }
}
