// Stand-in for React Native, which cannot run on the JVM: only what this project calls.
package com.facebook.react.uimanager;

/** A native view type; this project has none. */
public abstract class ViewManager {
}
