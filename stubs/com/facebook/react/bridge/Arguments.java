// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/** Creates the maps and arrays that pass between JS and native code; they hold plain Java values. */
public class Arguments {
    public static WritableMap createMap() {
        return new ValueMap();
    }

    public static WritableArray createArray() {
        return new ValueArray();
    }

    private static class ValueMap implements WritableMap {
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        @Override public boolean hasKey(String name) { return values.containsKey(name); }

        @Override
        public ReadableType getType(String name) {
            Object value = values.get(name);
            // An absent key gives Null here just as a key set to null does, unlike React Native,
            // whose getType throws NoSuchKeyException for an absent key.
            if (value == null) return ReadableType.Null;
            if (value instanceof Boolean) return ReadableType.Boolean;
            if (value instanceof Number) return ReadableType.Number;
            if (value instanceof String) return ReadableType.String;
            return value instanceof ReadableMap ? ReadableType.Map : ReadableType.Array;
        }

        @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
        @Override public int getInt(String name) { return ((Number) values.get(name)).intValue(); }
        @Override public double getDouble(String name) { return ((Number) values.get(name)).doubleValue(); }
        @Override public String getString(String name) { return (String) values.get(name); }
        @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
        @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }

        @Override
        public ReadableMapKeySetIterator keySetIterator() {
            final Iterator<String> keys = values.keySet().iterator();
            return new ReadableMapKeySetIterator() {
                @Override public boolean hasNextKey() { return keys.hasNext(); }
                @Override public String nextKey() { return keys.next(); }
            };
        }

        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Override public void putInt(String key, int value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putString(String key, String value) { values.put(key, value); }
        @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
        @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }

        @Override public String toString() { return values.toString(); }
    }

    private static class ValueArray implements WritableArray {
        private final List<Object> values = new ArrayList<>();

        @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
        @Override public void pushMap(ReadableMap value) { values.add(value); }

        @Override public String toString() { return values.toString(); }
    }
}
