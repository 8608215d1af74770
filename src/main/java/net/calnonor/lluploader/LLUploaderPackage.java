/*
 * Gives React Native one native module, a new LLUploader per call bound to the context passed in,
 * and no view managers.
 */
package net.calnonor.lluploader;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands LLUploader to React Native.
 */
public class LLUploaderPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // UploadExample.createUploader takes element 0 and casts it to LLUploader.
        return Collections.<NativeModule>singletonList(new LLUploader(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
