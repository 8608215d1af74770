// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * The Android context that modules run in. Every device event that a module emits goes to the JS
 * side given by whoever creates the context.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter jsSide;

    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter jsSide) {
        super(base);
        this.jsSide = jsSide;
    }

    /**
     * Casts the JS side given to the constructor, unlike React Native, which fetches the module
     * from its bridge.
     */
    public <T> T getJSModule(Class<T> jsModule) {
        return jsModule.cast(jsSide);
    }
}
