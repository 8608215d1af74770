// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.bridge;

/** Settles the JS promise that a module method was given. */
public interface Promise {
    /**
     * Only resolve is declared; React Native's Promise also has reject methods.
     */
    void resolve(Object value);
}
