package org.welneno.queenslibaryapp.example

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * React's bridge loads its native libraries at start; the host here has none to load.
 */
@Implements(className = "com.facebook.react.bridge.ReactBridge", isInAndroidSdk = false)
class ShadowReactBridge {
    companion object {
        @JvmStatic
        @Implementation
        fun staticInit() {
        }
    }
}
