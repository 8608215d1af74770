package net.calnonor.lluploader;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the module that LLUploaderPackage hands React Native against an HTTPS server on this
 * machine, with a plain HTTP server for files to download.
 */
@RunWith(RobolectricTestRunner.class)
public class LLUploaderTest {
    private static final String FINISHED = "LLUploaderFinished";
    private static final String FAILED = "LLUploaderDidFailWithError";
    private static final String PHOTO = "\u00ff\u00d8 photo bytes \r\n-- \u0000";
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpsServer server;
    private HttpServer files;
    private String https;
    private String http;
    private volatile Headers requestHeaders;
    private volatile String requestBody;

    private final UploadExample.JsSide js = new UploadExample.JsSide();
    private LLUploader uploader;

    @Before
    public void startServers() throws Exception {
        File keyStore = new File(getClass().getResource("/localhost.p12").toURI());
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
        https = "https://localhost:" + server.getAddress().getPort();

        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", this::serve);
        files.start();
        http = "http://127.0.0.1:" + files.getAddress().getPort();

        uploader = UploadExample.createUploader(js);
    }

    @After
    public void stopServers() {
        server.stop(0);
        files.stop(0);
    }

    /**
     * /upload keeps the request and answers 201 "stored", /error answers 500, and any other path
     * serves PHOTO: /unsized chunked, with no length.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String reply = PHOTO;
        if (path.equals("/upload")) {
            requestHeaders = exchange.getRequestHeaders();
            requestBody = new String(request, ISO_8859_1);
            status = 201;
            reply = "stored";
        } else if (path.equals("/error")) {
            status = 500;
            reply = "broken";
        }
        byte[] bytes = reply.getBytes(ISO_8859_1);
        exchange.sendResponseHeaders(status, path.equals("/unsized") ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String photoUri(String content) throws IOException {
        File photo = folder.newFile();
        Files.write(photo.toPath(), content.getBytes(ISO_8859_1));
        return Uri.fromFile(photo).toString();
    }

    /** Uploads as JS would and runs until the upload ends; returns the index of the event that ended it. */
    private int upload(WritableMap params) throws InterruptedException {
        List<Object> resolved = new ArrayList<>();
        uploader.upload(params, resolved::add);
        assertEquals("[OK]", resolved.toString());
        return js.await(params.getString("id"), FINISHED, FAILED);
    }

    private String failureOf(String uploadID, String url, String fileUri) throws InterruptedException {
        int end = upload(UploadExample.uploadParams(uploadID, url, fileUri, Arguments.createMap()));
        assertEquals(FAILED, js.names.get(end));
        return js.events.get(end).getString("reason");
    }

    private String boundary() {
        String contentType = requestHeaders.getFirst("Content-Type");
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        return "--" + contentType.substring(contentType.indexOf('=') + 1);
    }

    private String filePart(String filename, String content) {
        return boundary() + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + content + "\r\n" + boundary() + "--\r\n";
    }

    @Test
    public void uploadsLocalFileWithFieldsAndHeaders() throws Exception {
        WritableMap fields = Arguments.createMap();
        fields.putString("title", "Holiday");
        fields.putInt("year", 2026);
        String photo = photoUri(PHOTO);
        WritableMap params = UploadExample.uploadParams("u1", https + "/upload", photo, fields);
        WritableMap headers = Arguments.createMap();
        headers.putString("Authorization", "Bearer token");
        headers.putInt("X-Count", 5);
        params.putMap("headers", headers);

        int end = upload(params);
        assertEquals(FINISHED, js.names.get(end));
        assertEquals(201, js.events.get(end).getInt("status"));
        assertEquals("stored", js.events.get(end).getString("detail"));

        assertEquals("Bearer token", requestHeaders.getFirst("Authorization"));
        assertEquals("5.0", requestHeaders.getFirst("X-Count"));
        assertEquals(boundary() + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHoliday\r\n"
                + boundary() + "\r\nContent-Disposition: form-data; name=\"year\"\r\n\r\n2026.0\r\n"
                + filePart(Uri.parse(photo).getLastPathSegment(), PHOTO), requestBody);

        assertEquals("LLUploaderStarted", js.names.get(0));
        double last = -1;
        for (int i = 0; i < end; ++i) {
            if (js.names.get(i).equals("LLUploaderProgress")) {
                last = js.events.get(i).getDouble("progress");
                assertTrue("progress " + last, last >= 0 && last <= 100);
            }
        }
        assertEquals(100, last, 0);
    }

    /** A provider of one photo, as a gallery would give it: named shot.jpg, PHOTO's size. */
    public static class PhotoProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
            cursor.addRow(new Object[] {"shot.jpg", PHOTO.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File photo = new File(getContext().getCacheDir(), "shot.jpg");
            try {
                Files.write(photo.toPath(), PHOTO.getBytes(ISO_8859_1));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void uploadsContentUriWithTheProvidersNameAndBytes() throws Exception {
        Robolectric.setupContentProvider(PhotoProvider.class, "net.calnonor.photos");

        int end = upload(UploadExample.uploadParams("u2", https + "/upload", "content://net.calnonor.photos/7", Arguments.createMap()));
        assertEquals(FINISHED, js.names.get(end));
        assertEquals(filePart("shot.jpg", PHOTO), requestBody);

        // A provider's pipe tells of no bytes before they arrive
        Uri piped = Uri.parse("content://net.calnonor.photos/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(piped,
                new ByteArrayInputStream(PHOTO.getBytes(ISO_8859_1)) {
                    @Override
                    public synchronized int available() {
                        return 0;
                    }
                });
        assertEquals(FINISHED, js.names.get(upload(UploadExample.uploadParams("u2-pipe", https + "/upload", piped.toString(), Arguments.createMap()))));
        assertEquals(filePart("shot.jpg", PHOTO), requestBody);
    }

    @Test
    public void downloadsRemoteFileUploadsItAndDeletesIt() throws Exception {
        String uploadID = "u3-" + System.nanoTime();
        int end = upload(UploadExample.uploadParams(uploadID, https + "/upload", http + "/photo.jpg", Arguments.createMap()));
        assertEquals(FINISHED, js.names.get(end));
        assertEquals(filePart("photo.jpg", PHOTO), requestBody);
        File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.endsWith(uploadID));
        assertEquals(0, left.length);
    }

    @Test
    public void cloudServiceSendsTheFormWithoutFileBytes() throws Exception {
        WritableMap fields = Arguments.createMap();
        fields.putString("key", "photos/1.jpg");
        WritableMap params = UploadExample.uploadParams("u4", https + "/upload", photoUri(PHOTO), fields);
        params.putBoolean("isCloudService", true);

        int end = upload(params);
        assertEquals(FINISHED, js.names.get(end));
        assertTrue(requestBody, requestBody.startsWith(boundary() + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\nphotos/1.jpg\r\n"));
        assertTrue(requestBody, requestBody.endsWith("\r\n\r\n\r\n" + boundary() + "--\r\n"));
        assertFalse(requestBody, requestBody.contains("photo bytes"));
    }

    @Test
    public void cancelFailsTrackedAndLaterUploadsUntilReset() throws Exception {
        String photo = photoUri(PHOTO);
        uploader.upload(UploadExample.uploadParams("tracked", https + "/upload", photo, Arguments.createMap()), value -> { });
        uploader.cancel();
        int told = js.await("tracked", FAILED);
        assertEquals("Aborting upload - cancelled", js.events.get(told).getString("reason"));
        // Its task is not stopped: let it end before the next uploads
        js.await("tracked", FINISHED);

        int later = upload(UploadExample.uploadParams("later", https + "/upload", photo, Arguments.createMap()));
        assertEquals(FAILED, js.names.get(later));
        assertEquals("Aborting upload - cancelled", js.events.get(later).getString("reason"));
        for (int i = 0; i < js.names.size(); ++i) {
            assertFalse(js.names.get(i).equals("LLUploaderStarted") && "later".equals(js.events.get(i).getString("uploadID")));
        }

        uploader.reset();
        assertEquals(FINISHED, js.names.get(upload(UploadExample.uploadParams("again", https + "/upload", photo, Arguments.createMap()))));
    }

    @Test
    public void failuresReachJs() throws Exception {
        String photo = photoUri(PHOTO);
        assertEquals("File transfer size is zero", failureOf("empty", https + "/upload", photoUri("")));
        String plain = failureOf("plain", http + "/upload", photo);
        assertTrue(plain, plain.contains("cannot be cast to class javax.net.ssl.HttpsURLConnection"));
        String status = failureOf("status", https + "/error", photo);
        assertTrue(status, status.contains("Server returned HTTP response code: 500"));
        assertEquals("java.lang.Exception: Unable to get file size for " + http + "/unsized",
                failureOf("unsized", https + "/upload", http + "/unsized"));

        try {
            uploader.upload(UploadExample.uploadParams("ftp", https + "/upload", "ftp://host/photo.jpg", Arguments.createMap()), value -> { });
            fail("an unknown scheme is taken");
        } catch (IllegalArgumentException e) {
            assertEquals("Can't handle file: ftp://host/photo.jpg", e.getMessage());
        }
    }
}
