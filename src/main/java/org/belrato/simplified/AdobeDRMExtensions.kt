/*
 * Wraps the Adobe DRM procedures as Guava futures. Each public method hands run a name, a way to
 * build its result and a call to make on the connector. run queues that call on the executor and
 * returns the future at once. The Receiver given to the connector collects activations or the
 * fulfilled file as they arrive, then completes the future on onComplete or fails it on onError. A
 * future that gets neither callback never completes.
 */
package org.belrato.simplified

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import org.belrato.drm.core.AdobeAdeptConnectorType
import org.belrato.drm.core.AdobeAdeptExecutorType
import org.belrato.drm.core.AdobeAdeptLoan
import org.belrato.drm.core.AdobeAdeptReceiverType
import org.belrato.drm.core.AdobeDeviceID
import org.belrato.drm.core.AdobeUserID
import org.belrato.drm.core.AdobeVendorID

/**
 * Adobe DRM procedures as futures: each runs on the executor and completes from its answer, or
 * fails with an AdobeDRMException carrying Adobe's error code.
 */
object AdobeDRMExtensions {

    /**
     * The failure a future carries when the procedure reports an error; its message is the error
     * code itself.
     */
    class AdobeDRMException(val errorCode: String) : Exception(errorCode)

    /**
     * Listens to one procedure and owns its future. result turns what was collected into the
     * future's value, and error is told of every error code before the future fails.
     */
    private class Receiver<T>(
        val future: SettableFuture<T>,
        val error: (String) -> Unit,
        val result: (Receiver<T>) -> T
    ) : AdobeAdeptReceiverType {
        /**
         * Filled by onActivation, one entry per activation reported, in the order they arrive.
         */
        val activations = mutableListOf<AccountAuthenticationAdobePostActivationCredentials>()
        /**
         * Stays null until onFulfillment; fulfill's result reads it on completion.
         */
        var fulfilled: Pair<File, AdobeAdeptLoan>? = null

        override fun onActivation(userID: AdobeUserID, deviceID: AdobeDeviceID) {
            activations.add(AccountAuthenticationAdobePostActivationCredentials(deviceID, userID))
        }

        override fun onFulfillment(file: File, loan: AdobeAdeptLoan) {
            fulfilled = file to loan
        }

        /**
         * A throwing result, such as fulfill's with no fulfillment recorded, fails the future
         * instead of escaping into the connector.
         */
        override fun onComplete() {
            try {
                future.set(result(this))
            } catch (e: Exception) {
                future.setException(e)
            }
        }

        /**
         * A SettableFuture completes only once, so after an error a later onComplete cannot turn
         * the failure into a value.
         */
        override fun onError(errorCode: String) {
            error(errorCode)
            future.setException(AdobeDRMException(errorCode))
        }
    }

    /**
     * request is an extension on the connector, so each caller writes the connector's own method
     * call with the receiver as its argument.
     */
    private fun <T> run(
        executor: AdobeAdeptExecutorType,
        error: (String) -> Unit,
        debug: (String) -> Unit,
        name: String,
        result: (Receiver<T>) -> T,
        request: AdobeAdeptConnectorType.(Receiver<T>) -> Unit
    ): ListenableFuture<T> {
        // Created before queuing, so the caller holds the future even if the executor runs the
        // request later or on another thread.
        val future = SettableFuture.create<T>()
        executor.execute { connector ->
            debug(name)
            // Runs on the executor's thread; debug hears the procedure's name just before the
            // request is made.
            connector.request(Receiver(future, error, result))
        }
        // Returned before the request is answered; callers must wait on the future, not on this
        // call.
        return future
    }

    /**
     * Completes with a copy of every activation reported before onComplete, so later callbacks
     * cannot change the returned list.
     */
    fun activateDevice(
        executor: AdobeAdeptExecutorType,
        error: (String) -> Unit,
        debug: (String) -> Unit,
        vendorID: AdobeVendorID,
        clientToken: AccountAuthenticationAdobeClientToken
    ): ListenableFuture<List<AccountAuthenticationAdobePostActivationCredentials>> =
        run(executor, error, debug, "activateDevice", { it.activations.toList() }) {
            // The user name and password come from the "user|password" token.
            activateDevice(it, vendorID, clientToken.userName, clientToken.password)
        }

    /**
     * Completes with Unit once the connector reports completion.
     */
    fun deactivateDevice(
        executor: AdobeAdeptExecutorType,
        error: (String) -> Unit,
        debug: (String) -> Unit,
        vendorID: AdobeVendorID,
        userID: AdobeUserID,
        clientToken: AccountAuthenticationAdobeClientToken
    ): ListenableFuture<Unit> =
        run(executor, error, debug, "deactivateDevice", {}) {
            deactivateDevice(it, vendorID, userID, clientToken.userName, clientToken.password)
        }

    /**
     * Asks only for the device's existing activations; the result is built the same way as
     * activateDevice's.
     */
    fun getDeviceActivations(
        executor: AdobeAdeptExecutorType,
        error: (String) -> Unit,
        debug: (String) -> Unit
    ): ListenableFuture<List<AccountAuthenticationAdobePostActivationCredentials>> =
        run(executor, error, debug, "getDeviceActivations", { it.activations.toList() }) {
            getDeviceActivations(it)
        }

    /**
     * Fulfils the loan of acsm into file; onRequest hears the request go out and onAnswer its
     * answer, the downloaded file with the loan.
     */
    fun fulfill(
        executor: AdobeAdeptExecutorType,
        error: (String) -> Unit,
        debug: (String) -> Unit,
        onRequest: (String) -> Unit,
        onAnswer: (String) -> Unit,
        file: File,
        acsm: ByteArray,
        userID: AdobeUserID
    ): ListenableFuture<Pair<File, AdobeAdeptLoan>> =
        run(executor, error, debug, "fulfill", { receiver ->
            receiver.fulfilled!!.also { onAnswer(it.first.path) }
        }) {
            // onRequest gets the target file's path on the executor thread, before the request
            // goes to the connector.
            onRequest(file.path)
            // On completion the result is the recorded file and loan, and onAnswer gets that
            // file's path.
            fulfill(it, acsm, userID, file)
        }
}
