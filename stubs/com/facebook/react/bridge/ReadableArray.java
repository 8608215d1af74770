// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.bridge;

/** A JS array as native code reads it. */
public interface ReadableArray {
    /**
     * Only getMap is declared; React Native's ReadableArray also has size and typed getters.
     */
    ReadableMap getMap(int index);
}
