// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.module.annotations;

/** Names the module that JS sees. */
public @interface ReactModule {
    String name();
}
