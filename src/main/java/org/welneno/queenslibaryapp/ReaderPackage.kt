/*
 * Registers ReaderModule with React Native so JavaScript can reach it, and adds no view managers.
 */
package org.welneno.queenslibaryapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReaderPackage : ReactPackage {

    override fun createNativeModules(
        reactContext: ReactApplicationContext
    ): List<NativeModule> {
        // Each call builds a new ReaderModule, which also replaces the shared DRM executor held in
        // its companion.
        val modules = mutableListOf<NativeModule>()
        modules.add(ReaderModule(reactContext))
        return modules
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf()

}
