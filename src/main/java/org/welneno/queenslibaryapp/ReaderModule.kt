/*
 * Exposes a React Native module named Reader that lets JavaScript fulfil and open DRM-protected
 * books, list and delete downloaded books, and deactivate the device. Each bridged method takes
 * the current activity, builds a fresh D2Module with this module as its delegate, and hands it a
 * callback that answers JavaScript with true or with false plus a JSON error string. Downloaded
 * books live in one directory per identifier under R2DIRECTORY inside the app's files directory;
 * read creates that folder, while delete and downloads inspect it. The DRM executor sits in a
 * companion field, so every instance shares it.
 */
package org.welneno.queenslibaryapp

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.belrato.drm.core.AdobeAdeptExecutorType
import org.belrato.simplified.AdobeDRMExtensions.AdobeDRMException
import org.belrato.simplified.AdobeDRMServices
import org.json.JSONObject
import org.welneno.queenslibaryapp.d2.D2Module
import org.welneno.queenslibaryapp.d2.D2ModuleDelegate
import org.welneno.queenslibaryapp.d2.R2DIRECTORY
import timber.log.Timber
import java.io.File
import java.util.concurrent.ExecutionException

/**
 * Serves both as the bridge module and as the D2ModuleDelegate given to every D2Module it creates,
 * so events raised during those operations come back through dispatchJsEvent.
 */
class ReaderModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    D2ModuleDelegate {

    companion object {
        /**
         * Shared by all instances and overwritten each time a ReaderModule is constructed; because
         * it is lateinit, reading it before any construction throws
         * UninitializedPropertyAccessException.
         */
        lateinit var adobeDrm: AdobeAdeptExecutorType
    }

    init {
        // Builds the DRM executor from the React context and a package override read from the app
        // resources, replacing whatever an earlier instance stored.
        adobeDrm = AdobeDRMServices.newAdobeDRMOrNull(
            reactContext,
            AdobeDRMServices.getPackageOverride(reactContext.resources)
        )
    }

    override fun getName(): String {
        // JavaScript looks the module up under this name, as NativeModules.Reader.
        return "Reader"
    }

    /**
     * Fulfils the given ACSM and opens the reader for it, then invokes callback with true on
     * success, or with false and a JSON string such as {"code": "4", "error": "Authentication
     * failed."} on failure.
     */
    @ReactMethod
    fun read(
        acsm: String,
        identifier: String,
        username: String,
        password: String,
        callback: Callback
    ) {
        Timber.tag("Reader")
            .d("acsm $acsm identifier $identifier username $username")
        // Throws NullPointerException when the bridge has no current activity, so this may only be
        // called while an activity is attached.
        val activity = this.currentActivity!!
        val filesDir = activity.filesDir
        val r2Folder = File(filesDir, R2DIRECTORY)
        // mkdir creates only the last path segment, which is enough here because the parent is the
        // app's files directory.
        if (!r2Folder.exists()) {
            r2Folder.mkdir()
        }

        // A new D2Module is made per call; passing this as delegate routes its events to
        // dispatchJsEvent.
        val d2Module = D2Module(activity, reactApplicationContext, this)
        val readCallback = object : D2Module.ReadCallback {
            override fun onComplete() {
                callback.invoke(true)
            }

            override fun onError(error: Exception?) {
                // Only ExecutionException failures go through the code table; if the cause is not
                // an AdobeDRMException, errorCode is null and the else branch gives code 0,
                // Unknown.
                if (error is ExecutionException) {
                    // Map the first token of the Adobe error code to a code and message for JS
                    val exception = error.cause as? AdobeDRMException
                    // Keeps the text before the first space, so "E_AUTH_FAILED some detail"
                    // becomes "E_AUTH_FAILED" and maps to code 4; a code with no space is used
                    // whole.
                    val errorCode = exception?.errorCode?.split(" ")?.first()
                    // Each branch sets code as a side effect while the when expression yields the
                    // message; several keys share one pair, such as 3 for
                    // E_AUTH_BAD_DEVICE_KEY_OR_PKCS12 and E_ADEPT_CORE_USER_NOT_ACTIVATED, or 6
                    // for both expiry warnings.
                    var code = "0"
                    val message = when (errorCode) {
                        "E_AUTH_BAD_DEVICE_KEY_OR_PKCS12" -> {
                            code = "3"
                            "User not activated."
                        }
                        "E_ADEPT_NOT_READY" -> {
                            code = "16"
                            "Not ready."
                        }
                        "E_BAD_LOAN_ID" -> {
                            code = "8"
                            "Bad loan id."
                        }
                        "E_ADEPT_REQUEST_EXPIRED" -> {
                            code = "10"
                            "Expired ACSM."
                        }
                        "E_ADEPT_PASSHASH_CANCELLED" -> {
                            code = "13"
                            "Credentials required to fulfill."
                        }
                        "E_LIC_WRONG_DEVICE_TYPE" -> {
                            code = "15"
                            "Wrong device type."
                        }
                        "E_ADEPT_SIGNIN_ERROR" -> {
                            code = "4"
                            "Authentication failed."
                        }
                        "E_LIC_ALREADY_RETURNED" -> {
                            code = "12"
                            "Already returned."
                        }
                        "W_ADEPT_CORE_NO_LOAN_TOKENS_FOUND" -> {
                            code = "6"
                            "Document expired."
                        }
                        "E_NYPL_CANCELLED" -> {
                            code = "1"
                            "Operation Canceled."
                        }
                        "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER" -> {
                            code = "11"
                            "License already fulfilled by another user."
                        }
                        "E_AUTH_FAILED" -> {
                            code = "4"
                            "Authentication failed."
                        }
                        "E_ADEPT_CORE_USER_NOT_ACTIVATED" -> {
                            code = "3"
                            "User not activated."
                        }
                        "NYPLADEPTErrorInvalidUserActivation" -> {
                            code = "2"
                            "Invalid user activation."
                        }
                        "W_ADEPT_CORE_LOAN_NOT_ON_RECORD" -> {
                            code = "7"
                            "Loan not on record."
                        }
                        "E_ACT_TOO_MANY_ACTIVATIONS" -> {
                            code = "5"
                            "Too many activations."
                        }
                        "E_ADEPT_DOCUMENT_CREATE_ERROR" -> {
                            code = "17"
                            "Document create error."
                        }
                        "E_ACT_NOT_READY" -> {
                            code = "9"
                            "Device not activated."
                        }
                        "W_ADEPT_CORE_EXPIRED" -> {
                            code = "6"
                            "Document expired."
                        }
                        "NYPLADEPTErrorUnknown" -> {
                            code = "0"
                            "Unknown."
                        }
                        else -> {
                            code = "0"
                            "Unknown."
                        }
                    }
                    // Code and message are put in without escaping, which gives valid JSON only
                    // while every message in the table is free of quotes and backslashes; code is
                    // sent as a JSON string, not a number.
                    callback.invoke(false, "{\"code\": \"${code}\", \"error\": \"${message}\"}")
                } else {
                    // Other failures report the cause's toString as code and the error message,
                    // each escaped by JSONObject.quote; a null error or cause becomes the text
                    // null, giving {"code": "null", ...}.
                    callback.invoke(
                        false,
                        "{\"code\": ${JSONObject.quote("${error?.cause}")}, \"error\": ${JSONObject.quote("${error?.message}")}}"
                    )
                }
            }
        }
        // Results arrive later through readCallback; a React Native Callback may be invoked only
        // once, so each path above calls it a single time.
        d2Module.fulfillAndOpenR2Reader(acsm, identifier, username, password, readCallback)
    }

    /**
     * Removes the whole directory for identifier under R2DIRECTORY and reports true only if
     * everything in it was deleted; a failure part way can leave some files behind.
     */
    @ReactMethod
    fun delete(
        identifier: String,
        username: String,
        callback: Callback
    ) {
        val activity = this.currentActivity!!
        val filesDir = activity.filesDir
        val r2Folder = File(filesDir, R2DIRECTORY)
        val identifierDirectory = File(r2Folder, identifier)
        val result = identifierDirectory.deleteRecursively()
        callback.invoke(result)
    }

    /**
     * Reports the identifiers of downloaded books as one comma-separated string, so directories a
     * and b give "a,b".
     */
    @ReactMethod
    fun downloads(
        callback: Callback
    ) {
        val activity = this.currentActivity!!
        val d2Module = D2Module(activity, reactApplicationContext, this)
        val filesDir = activity.filesDir
        val r2Folder = File(filesDir, R2DIRECTORY)
        // Returns null when the folder is missing or unreadable; that case and an empty folder
        // both give an empty string, and the order of entries is not guaranteed.
        val downloads = r2Folder.list()
        val result = if (downloads != null && downloads.isNotEmpty()) {
            downloads.joinToString(separator = ",")
        } else {
            ""
        }
        callback.invoke(result)
    }

    /**
     * Deactivates the device for the given user through D2Module, passing the nullable Boolean
     * result straight to JavaScript on success.
     */
    @ReactMethod
    fun deactivate(
        username: String,
        password: String,
        callback: Callback
    ) {
        val activity = this.currentActivity!!
        val d2Module = D2Module(activity, reactApplicationContext, this)
        val deactivateCallback = object : D2Module.DeactivateDeviceForCurrentUserCallback {
            override fun onComplete(result: Boolean?) {
                callback.invoke(result)
            }

            override fun onError(error: Exception?) {
                // Uses the same table and JSON shape as read; keep both tables in step so
                // JavaScript sees identical codes from either call.
                if (error is ExecutionException) {
                    // Map the first token of the Adobe error code to a code and message for JS
                    val exception = error.cause as? AdobeDRMException
                    val errorCode = exception?.errorCode?.split(" ")?.first()
                    var code = "0"
                    val message = when (errorCode) {
                        "E_AUTH_BAD_DEVICE_KEY_OR_PKCS12" -> {
                            code = "3"
                            "User not activated."
                        }
                        "E_ADEPT_NOT_READY" -> {
                            code = "16"
                            "Not ready."
                        }
                        "E_BAD_LOAN_ID" -> {
                            code = "8"
                            "Bad loan id."
                        }
                        "E_ADEPT_REQUEST_EXPIRED" -> {
                            code = "10"
                            "Expired ACSM."
                        }
                        "E_ADEPT_PASSHASH_CANCELLED" -> {
                            code = "13"
                            "Credentials required to fulfill."
                        }
                        "E_LIC_WRONG_DEVICE_TYPE" -> {
                            code = "15"
                            "Wrong device type."
                        }
                        "E_ADEPT_SIGNIN_ERROR" -> {
                            code = "4"
                            "Authentication failed."
                        }
                        "E_LIC_ALREADY_RETURNED" -> {
                            code = "12"
                            "Already returned."
                        }
                        "W_ADEPT_CORE_NO_LOAN_TOKENS_FOUND" -> {
                            code = "6"
                            "Document expired."
                        }
                        "E_NYPL_CANCELLED" -> {
                            code = "1"
                            "Operation Canceled."
                        }
                        "E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER" -> {
                            code = "11"
                            "License already fulfilled by another user."
                        }
                        "E_AUTH_FAILED" -> {
                            code = "4"
                            "Authentication failed."
                        }
                        "E_ADEPT_CORE_USER_NOT_ACTIVATED" -> {
                            code = "3"
                            "User not activated."
                        }
                        "NYPLADEPTErrorInvalidUserActivation" -> {
                            code = "2"
                            "Invalid user activation."
                        }
                        "W_ADEPT_CORE_LOAN_NOT_ON_RECORD" -> {
                            code = "7"
                            "Loan not on record."
                        }
                        "E_ACT_TOO_MANY_ACTIVATIONS" -> {
                            code = "5"
                            "Too many activations."
                        }
                        "E_ADEPT_DOCUMENT_CREATE_ERROR" -> {
                            code = "17"
                            "Document create error."
                        }
                        "E_ACT_NOT_READY" -> {
                            code = "9"
                            "Device not activated."
                        }
                        "W_ADEPT_CORE_EXPIRED" -> {
                            code = "6"
                            "Document expired."
                        }
                        "NYPLADEPTErrorUnknown" -> {
                            code = "0"
                            "Unknown."
                        }
                        else -> {
                            code = "0"
                            "Unknown."
                        }
                    }
                    callback.invoke(false, "{\"code\": \"${code}\", \"error\": \"${message}\"}")
                } else {
                    callback.invoke(
                        false,
                        "{\"code\": ${JSONObject.quote("${error?.cause}")}, \"error\": ${JSONObject.quote("${error?.message}")}}"
                    )
                }
            }
        }
        d2Module.deactivate(username, password, deactivateCallback)
    }

    /**
     * D2Module calls this through the delegate; it forwards the JSON string unchanged as the
     * payload of a ReaderEvent device event, which JavaScript receives by subscribing to that
     * name.
     */
    override fun dispatchJsEvent(json: String) {
        Timber.tag("ReaderEvent").d(json)
        this.reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("ReaderEvent", json)
    }
}
