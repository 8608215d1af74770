/*
 * Drives one upload outside a device. It builds the module through LLUploaderPackage with a JsSide
 * receiving its events, hands it the params map JS would send, and polls until that upload ends.
 * JsSide keeps every event, so await finds one even if it was emitted before await was called.
 * LLUploaderTest reuses JsSide, createUploader and uploadParams, so changes here reach those tests
 * too.
 */
package net.calnonor.lluploader;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the host's and the JS side's part: takes the module from LLUploaderPackage, uploads one
 * file and prints each event until the upload ends.
 * mvn -q test -Dtest=UploadExample -Durl=https://HOST:PORT/PATH -Dfile=URI [-Dfields=k=v,k2=v2]
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    /**
     * The JS side: prints and keeps each event. Uploads emit from worker threads too.
     */
    static class JsSide implements DeviceEventManagerModule.RCTDeviceEventEmitter {
        /**
         * Parallel lists: entry i of names belongs with entry i of events, and both are read and
         * written only under this object's lock.
         */
        final List<String> names = new ArrayList<>();
        final List<ReadableMap> events = new ArrayList<>();

        @Override
        public synchronized void emit(String eventName, Object data) {
            System.out.println(eventName + " " + data);
            names.add(eventName);
            // Every payload is assumed to be a ReadableMap; anything else throws
            // ClassCastException in the emitting thread.
            events.add((ReadableMap) data);
        }

        /**
         * Runs the main looper, where uploads report their outcome, until the upload reports one of
         * the events named, and returns that event's index.
         */
        int await(String uploadID, String... eventNames) throws InterruptedException {
            // Polls every 10 ms for up to 30 s of wall time.
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (this) {
                    // Scans from the start on each call, so the earliest matching event wins and a
                    // repeat call with the same names returns the same index.
                    for (int i = 0; i < names.size(); ++i) {
                        // An event without an uploadID gives null here and so never matches.
                        if (Arrays.asList(eventNames).contains(names.get(i)) && uploadID.equals(events.get(i).getString("uploadID"))) {
                            return i;
                        }
                    }
                }
            }
            throw new AssertionError(uploadID + " reported none of " + Arrays.toString(eventNames));
        }
    }

    /**
     * The package returns a one-item list, so index 0 is the LLUploader; js receives every event
     * it emits.
     */
    static LLUploader createUploader(JsSide js) {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), js);
        return (LLUploader) new LLUploaderPackage().createNativeModules(context).get(0);
    }

    /**
     * The params that JS passes to upload(): one file, named by its URI's last segment.
     */
    static WritableMap uploadParams(String uploadID, String url, String fileUri, WritableMap fields) {
        WritableMap file = Arguments.createMap();
        file.putString("name", "file");
        file.putString("filename", Uri.parse(fileUri).getLastPathSegment());
        file.putString("filepath", fileUri);
        WritableArray files = Arguments.createArray();
        files.pushMap(file);

        WritableMap params = Arguments.createMap();
        params.putString("id", uploadID);
        params.putString("url", url);
        params.putArray("files", files);
        params.putMap("params", fields);
        return params;
    }

    @Test
    public void run() throws InterruptedException {
        String url = System.getProperty("url");
        String file = System.getProperty("file");
        if (url == null || file == null) {
            System.out.println("usage: mvn -q test -Dtest=UploadExample -Durl=https://HOST:PORT/PATH -Dfile=URI [-Dfields=k=v,k2=v2]");
            return;
        }
        WritableMap fields = Arguments.createMap();
        // For -Dfields=title=Holiday,a=b=c this gives title→Holiday and a→b=c, split at each
        // piece's first '='; pieces with no '=', such as the empty default, are skipped.
        for (String field : System.getProperty("fields", "").split(",")) {
            if (field.contains("=")) {
                fields.putString(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
        }

        JsSide js = new JsSide();
        // upload() resolves its promise at once; the outcome arrives later as events.
        createUploader(js).upload(uploadParams("example", url, file, fields),
                value -> System.out.println("upload() resolved " + value));
        // Returns on finish and on failure alike, and throws AssertionError after 30 s.
        js.await("example", "LLUploaderFinished", "LLUploaderDidFailWithError");
    }
}
