// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
    /**
     * Only getName is declared; React Native's NativeModule declares more, such as invalidate.
     */
    String getName();
}
