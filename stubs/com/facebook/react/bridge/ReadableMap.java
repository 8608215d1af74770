// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.bridge;

/** A JS object as native code reads it. */
public interface ReadableMap {
    boolean hasKey(String name);

    ReadableType getType(String name);

    boolean getBoolean(String name);

    int getInt(String name);

    double getDouble(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();
}
