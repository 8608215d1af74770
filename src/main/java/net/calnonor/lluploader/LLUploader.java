/*
 * Exposes uploading to JavaScript as a React Native module and turns LLUpload callbacks into
 * device events. upload() builds an LLUpload, sets this module as its listener, tracks it by ID in
 * uploadByID and starts it. Results arrive later as LLUploaderStarted, LLUploaderProgress,
 * LLUploaderFinished and LLUploaderDidFailWithError events. cancel() sets a cancelled flag that
 * holds until reset().
 */
package net.calnonor.lluploader;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

@ReactModule(name = LLUploader.REACT_CLASS)
public class LLUploader extends ReactContextBaseJavaModule implements LLUploadListener {


    /**
     * Set by cancel() and cleared only by reset(); while it is set, new uploads fail at once and
     * progress events are suppressed.
     */
    private boolean cancelled = false;
    /**
     * Created lazily on the first upload; both cancel() and reset() drop it.
     */
    private HashMap<String, LLUpload> uploadByID;

    protected static final String REACT_CLASS = "LLUploader";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public LLUploader(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void upload(ReadableMap params, final Promise promise) {

        Log.i(REACT_CLASS, "upload params=" + params.toString());

        LLUpload upload = LLUpload.createFromParams(params);
        upload.setListener(this);
        upload.context = getReactApplicationContext();

        if (uploadByID == null) {
            uploadByID = new HashMap<>();
        }

        // While cancelled, the new upload is reported as failed and is neither started nor
        // tracked.
        if (cancelled) {
            upload.cancel();
        } else {

            uploadByID.put(upload.getUploadID(), upload);
            upload.start();
        }

        // Resolves right away, before any transfer; the outcome comes only through events.
        promise.resolve("OK");
    }

    @ReactMethod
    public void cancel() {

        Log.i(REACT_CLASS, "cancel()");

        cancelled = true;

        if (uploadByID == null) return;

        // Copies the keys first, so the loop works from a fixed list.
        Object[] keys = uploadByID.keySet().toArray();

        for (int i = 0; i < keys.length; ++i) {
            LLUpload upload = uploadByID.get(keys[i]);
            upload.cancel();
        }

        uploadByID = null;
    }

    @ReactMethod
    public void reset() {

        Log.i(REACT_CLASS, "reset()");

        cancelled = false;
        uploadByID = null;
    }

    @Override
    public void lluploadStarted(String uploadID, int queue) {

        WritableMap params = Arguments.createMap();
        params.putString("uploadID", uploadID);
        params.putInt("queue", queue);

        // The started event is followed by a 0% progress event.
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        emitter.emit("LLUploaderStarted", params);

        // Emit initial zero progress
        WritableMap progress = Arguments.createMap();
        progress.putString("uploadID", uploadID);
        progress.putInt("queue", queue);
        progress.putDouble("progress", 0);
        emitter.emit("LLUploaderProgress", progress);
    }

    @Override
    public void lluploadCompletedWitStatus(String uploadID, int status, String response) {

        WritableMap params = Arguments.createMap();
        params.putString("uploadID", uploadID);
        params.putInt("status", status);
        params.putString("detail", response);

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLUploaderFinished", params);
    }

    @Override
    public void lluploadFailedWithError(String uploadID, String error) {

        WritableMap params = Arguments.createMap();
        params.putString("uploadID", uploadID);
        params.putString("reason", error);

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLUploaderDidFailWithError", params);
    }

    @Override
    public void lluploadBytesUploaded(String uploadID, int queue, long bytesSent, long totalBytes) {

        // While cancelled, no progress events are sent.
        if (cancelled) {
            if (uploadByID != null) {
                LLUpload upload = uploadByID.get(uploadID);
                if (upload != null) {
                    upload.cancel();
                }
            }
            return;
        }

        // Percent of the total: 590 of 1180 bytes gives 50.0.
        double progress = 100 * (double)bytesSent / totalBytes;
        WritableMap params = Arguments.createMap();
        params.putString("uploadID", uploadID);
        params.putInt("queue", queue);
        params.putDouble("progress", progress);

        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLUploaderProgress", params);
    }
}
