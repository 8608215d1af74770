// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.modules.core;

/**
 * Unlike React Native's, this class has no module behaviour, and its emitter does not extend
 * JavaScriptModule.
 */
public class DeviceEventManagerModule {
    /** The JS side's receiver of device events. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
