/*
 * Builds one multipart/form-data HTTPS upload from a React Native parameter map and runs it on
 * AsyncTask pool threads, reporting start, progress, completion and failure to an
 * LLUploadListener. createFromParams fills the fields and writes the plain form parts into
 * requestFormData. start() then picks the source: a content URI or local path is uploaded
 * directly, and an http(s) URL is first downloaded to a temp file by DownloadFileTask, which
 * starts UploadFileTask only on success. UploadFileTask appends the file part header, streams the
 * file through ProgressOutputStream, closes the body with formEnd and reads the reply. The tasks
 * read and write this instance's fields, such as filePath, tempFilePath and requestFormData, so
 * one object carries one upload.
 */
package net.calnonor.lluploader;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class LLUpload {
    // Parameter keys for upload params
    private static String UPLOAD_ID_KEY = "id";
    private static String UPLOAD_URL_KEY = "url";
    private static String METHOD_KEY = "method";
    private static String TIMEOUT_KEY = "timeout";
    private static String HEADERS_KEY = "headers";
    private static String PARAMS_KEY = "params";
    private static String FILE_PARAMS_KEY = "files";
    private static String IS_CLOUD_SERVICE_KEY = "isCloudService";
    private static String QUEUE_KEY = "queue";

    // Multipart file upload constants
    public static final String LINE_END = "\r\n";
    public static final String TWO_HYPHENS = "--";
    /**
     * Chunk size for both downloading the remote file and streaming the file into the request.
     */
    public static final int MAX_BUFFER_SIZE = 16 * 1024;

    // Upload listeners
    ReactApplicationContext context;
    private LLUploadListener listener;

    // Upload
    private int requestTimeout = 10;
    /**
     * Passed unchanged into every started and progress event; 0 unless the params set it.
     */
    private int queue = 0;

    // Connection
    private String uploadID;
    private String uploadURL;
    private String method;
    /**
     * Created in UploadFileTask; setHeaders writes to it, so it must exist before setHeaders runs.
     */
    private HttpsURLConnection connection;

    // Headers
    private ReadableMap headers;
    private String boundary;
    private String formBoundary;
    private String formEnd;

    // Params
    private boolean isCloudService;
    /**
     * Accumulates the text of the form: setParams adds one part per param at creation, and
     * UploadFileTask adds the file part header just before sending.
     */
    private StringBuilder requestFormData;

    // File
    private ReadableArray fileParams;
    private String fileName;
    private String name;
    private String fileContentType;
    private String contentUri;
    private String remoteUri;
    /**
     * Non-null only after DownloadFileTask made a temp copy; UploadFileTask deletes that file when
     * it finishes, whether it succeeded or failed.
     */
    private String tempFilePath;
    /**
     * Set from a file: URI by prepareFiles, or to the temp copy by DownloadFileTask.
     */
    private String filePath;

    long transferSize = 0;

    public LLUpload() {
        // The random UUID between the asterisks makes it unlikely that file bytes contain the
        // boundary text.
        this.boundary = "*****" + UUID.randomUUID().toString() + "*****";
        this.formBoundary = TWO_HYPHENS + this.boundary + LINE_END;
        // Closing delimiter: the leading CRLF ends the last part's data, and the trailing "--"
        // marks the end of the whole multipart body.
        this.formEnd = LINE_END + TWO_HYPHENS + this.boundary + TWO_HYPHENS + LINE_END;
        this.requestFormData = new StringBuilder();
    }

    /**
     * Chooses the pipeline: a cloud-service upload sends only form parts, a remote file is
     * downloaded first, and any other source is uploaded at once.
     */
    public void start() {
        if (isCloudService) {
            // Cleared so the upload task's cleanup deletes no file.
            tempFilePath = null;
            (new UploadFileTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Throws IllegalArgumentException here, on the caller's thread, for a filepath with an
            // unsupported scheme.
            prepareFiles();
            if (remoteUri != null) {
                (new DownloadFileTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                tempFilePath = null;
                (new UploadFileTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Reads the whole body as text in the platform charset and joins lines with no separator, so
     * "a\nb" becomes "ab". A read error is printed and whatever was read so far is returned; the
     * stream is closed in every case.
     */
    private String getResponse(InputStream inputStream) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder output = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return output.toString();
    }

    /**
     * Result handed from doInBackground to onPostExecute; status is only set when the upload
     * succeeds.
     */
    private class TaskResponse {
        boolean error;
        int status;
        String detail;
    }

    /**
     * Downloads remoteUri into a temp file on a pool thread, then, back on the main thread, either
     * starts the upload of that file or reports the failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadFileTask extends AsyncTask<String, Long, TaskResponse> {
        @Override
        protected TaskResponse doInBackground(String... s) {
            TaskResponse response = new TaskResponse();

            try {
                URL remoteURL = new URL(remoteUri);
                HttpURLConnection conn = (HttpURLConnection) remoteURL.openConnection();

                int len = conn.getContentLength();
                // getContentLength returns -1 when the size is unknown, so a missing or zero
                // length ends as a failure.
                if (len <= 0) {
                    throw new Exception("Unable to get file size for " + remoteUri);
                }
                // The buffer is no larger than the file: a 5000-byte file uses a 5000-byte buffer,
                // a 1 MB file uses 16384.
                int bufLen = Math.min(len, MAX_BUFFER_SIZE);

                BufferedInputStream inStream = new BufferedInputStream(conn.getInputStream(), bufLen);
                File tempFile = File.createTempFile("TempImage", uploadID);
                tempFilePath = tempFile.getAbsolutePath();
                // filePath now points at the copy, so UploadFileTask reads it like a local file,
                // and tempFilePath marks it for deletion.
                filePath = tempFilePath;
                FileOutputStream fileOutputStream = new FileOutputStream(tempFilePath);

                byte buffer[] = new byte[bufLen];
                for (int bytesRead = inStream.read(buffer, 0, bufLen); bytesRead > 0; bytesRead = inStream.read(buffer, 0, bufLen)) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                inStream.close();
                fileOutputStream.close();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                response.error = true;
                response.detail = e.toString();
            }
            return response;
        }

        @Override
        protected void onPostExecute(TaskResponse response) {
            if (response.error) {
                if (listener != null) {
                    listener.lluploadFailedWithError(uploadID, response.detail);
                }
            } else {
                (new UploadFileTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Sends the multipart request on a pool thread; onPreExecute, onProgressUpdate and
     * onPostExecute run on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadFileTask extends AsyncTask<String, Long, TaskResponse> {
        @Override
        protected void onPreExecute() {
            if (listener != null) {
                // First started event, sent from the main thread before the background work
                // begins.
                listener.lluploadStarted(uploadID, queue);
            }
        }

        @Override
        protected TaskResponse doInBackground(String... strings) {
            TaskResponse response = new TaskResponse();

            try {
                ContentResolver resolver = context.getContentResolver();
                long dataLength = 0;
                InputStream dataStream = null;

                // Source order: a cloud-service upload sends only form parts, then a content URI
                // is tried, otherwise filePath is read.
                if (isCloudService) {
                    // No file data is sent; a non-zero length passes the size check
                    dataLength = 1;
                } else if (contentUri != null) {
                    Uri uri = Uri.parse(contentUri);
                    // Reads display name and size from the provider; the display name replaces any
                    // filename given in the params.
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    if (cursor == null || cursor.getCount() < 1) {
                        throw new Exception("Image not found for content URI " + contentUri);
                    }

                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);

                    cursor.moveToFirst();
                    fileName = cursor.getString(nameIndex);
                    dataLength = cursor.getLong(sizeIndex);
                    cursor.close();
                    dataStream = resolver.openInputStream(uri);
                } else {
                    File uploadFile = new File(filePath);
                    dataStream = new FileInputStream(uploadFile);
                    dataLength = uploadFile.length();
                }

                // Rejects an empty file before any connection is opened.
                if (dataLength == 0) {
                    throw new IllegalArgumentException("File transfer size is zero");
                }

                URL url = new URL(uploadURL);
                // The cast needs an https URL; an http URL makes it throw ClassCastException,
                // which ends as a failure event.
                connection = (HttpsURLConnection) url.openConnection();

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null managers select the platform's default key and trust managers.
                sslContext.init(null, null, new SecureRandom());
                connection.setSSLSocketFactory(sslContext.getSocketFactory());

                connection.setConnectTimeout(requestTimeout * 1000);
                connection.setReadTimeout(requestTimeout * 1000);
                connection.setRequestMethod(method);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // Must come after the connection exists and before connect(), because request
                // properties can't be changed once connected.
                setHeaders(headers);

                connection.connect();

                // The file part follows the param parts that createFromParams already put in
                // requestFormData.
                requestFormData.append(TWO_HYPHENS + boundary + LINE_END);
                requestFormData.append("Content-Disposition: form-data; name=\"" + name + "\"; " + "filename=\"" + fileName + "\"" + LINE_END);
                requestFormData.append("Content-Type: " + fileContentType + LINE_END);
                requestFormData.append("Content-Transfer-Encoding: binary" + LINE_END);

                requestFormData.append(LINE_END);

                // Adds form text characters to file bytes: a 1000-byte file after 180 characters
                // of form text gives 1180. formEnd is not included.
                long tranferLength = dataLength + requestFormData.length();

                // Goes through onProgressUpdate, so the listener gets this report on the main
                // thread.
                publishProgress(0L, tranferLength);

                DataOutputStream requestStream = new DataOutputStream(connection.getOutputStream());
                ProgressOutputStream progressRequestStream = new ProgressOutputStream(requestStream, tranferLength, uploadID, queue, listener);

                // Second started event, this time from the background thread.
                if (listener != null) {
                    listener.lluploadStarted(uploadID, queue);
                }

                // writeString bypasses the progress counter, so only file bytes advance
                // ProgressOutputStream's count.
                progressRequestStream.writeString(requestFormData.toString());

                if (!isCloudService) {
                    // Chunks of up to 16 KiB. A read blocks until data comes, so the loop stops
                    // only at the end of the stream (-1), whatever available() says before that.
                    byte[] buffer = new byte[MAX_BUFFER_SIZE];

                    int bytesRead = dataStream.read(buffer, 0, MAX_BUFFER_SIZE);

                    while (bytesRead > 0) {
                        progressRequestStream.write(buffer, 0, bytesRead);
                        bytesRead = dataStream.read(buffer, 0, MAX_BUFFER_SIZE);
                    }
                }

                progressRequestStream.writeString(formEnd);
                // Reports the full total, because the stream's throttle can skip the report for
                // the last chunk.
                publishProgress(tranferLength, tranferLength);

                // Waits for the server reply; for a status of 400 or above getInputStream throws,
                // so those replies end in the failure path with the exception message.
                InputStream responseStream = connection.getInputStream();
                String responseDetail = getResponse(responseStream);

                if (dataStream != null) {
                    dataStream.close();
                }
                progressRequestStream.flush();
                progressRequestStream.close();
                responseStream.close();
                connection.disconnect();

                response.error = false;
                response.status = connection.getResponseCode();
                response.detail = responseDetail;
            } catch (Exception e) {
                e.printStackTrace();
                response.error = true;
                response.detail = e.getMessage();
            } finally {
                // Runs on success and on failure, and removes only a downloaded temp copy, never
                // the user's own file.
                if (tempFilePath != null) {
                    try {
                        File file = new File(tempFilePath);
                        file.delete();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            listener.lluploadBytesUploaded(uploadID, queue, progress[0], progress[1]);
        }

        @Override
        protected void onPostExecute(TaskResponse response) {
            if (response.error) {
                if (listener != null) {
                    listener.lluploadFailedWithError(uploadID, response.detail);
                }
            } else {
                if (listener != null) {
                    listener.lluploadCompletedWitStatus(uploadID, response.status, response.detail);
                }
            }
        }
    }

    /**
     * Emits a failure event for this upload through the listener; running tasks are left as they
     * are.
     */
    public void cancel() {
        if (listener != null) {
            listener.lluploadFailedWithError(uploadID, "Aborting upload - cancelled");
        }
    }

    public String getUploadID() {
        return uploadID;
    }

    public void setListener(LLUploadListener listener) {
        this.listener = listener;
    }

    /**
     * Copies each entry onto connection, so it only works while connection exists and is not yet
     * connected. Numbers are written as doubles, so 5 becomes "5.0"; any other type throws
     * IllegalArgumentException.
     */
    public void setHeaders(ReadableMap headerParams) {
        ReadableMapKeySetIterator it = headerParams.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType type = headerParams.getType(key);
            String value;
            switch (type) {
                case String:
                    value = headerParams.getString(key);
                    break;
                case Number:
                    value = Double.toString(headerParams.getDouble(key));
                    break;
                default:
                    throw new IllegalArgumentException(type.toString() + " type not supported in setHeaders().");
            }
            connection.setRequestProperty(key, value);
        }
    }

    /**
     * Appends one form part per entry: boundary line, Content-Disposition naming the key, a blank
     * line, the value and CRLF. Numbers become double text (3 becomes "3.0"), and any other type
     * throws.
     */
    public void setParams(ReadableMap params) {
        ReadableMapKeySetIterator it = params.keySetIterator();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            ReadableType type = params.getType(key);
            String value;
            switch (type) {
                case String:
                    value = params.getString(key);
                    break;
                case Number:
                    value = Double.toString(params.getDouble(key));
                    break;
                default:
                    throw new IllegalArgumentException(type.toString() + " type not supported in setParams().");
            }

            requestFormData.append(formBoundary);
            requestFormData.append("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END + LINE_END);
            requestFormData.append(value);
            requestFormData.append(LINE_END);
        }
    }

    /**
     * Reads the first entry of fileParams, so at least one is expected. name defaults to the
     * filename, and the content type defaults to application/octet-stream.
     */
    private void prepareFiles() {
        // Only the first file entry is used
        ReadableMap data = fileParams.getMap(0);

        fileName = getStringWithDefault(data, "filename", null);
        name = getStringWithDefault(data, "name", fileName);
        fileContentType = getStringWithDefault(data, "filetype", "application/octet-stream");

        // File location
        String fileUri = getStringWithDefault(data, "filepath", null);
        // Both are reset so that only the branch matched below is set.
        contentUri = null;
        remoteUri = null;
        if (fileUri.startsWith("content:")) {
            contentUri = fileUri;
        } else if (fileUri.startsWith("file:")) {
            filePath = Uri.parse(fileUri).getPath();
        } else if (fileUri.startsWith("http:") || fileUri.startsWith("https:")) {
            remoteUri = fileUri;
        } else {
            throw new IllegalArgumentException("Can't handle file: " + fileUri);
        }
    }

    /**
     * Missing keys fall back to defaults: a 10 s timeout (non-positive values are ignored), queue
     * 0, method POST, empty headers, params and files, and isCloudService false; uploadID and url
     * default to null. Params are encoded into requestFormData at once, so a param of an
     * unsupported type throws here.
     */
    public static LLUpload createFromParams(ReadableMap params) {
        LLUpload upload = new LLUpload();

        if (params.hasKey(TIMEOUT_KEY)) {
            int timeout = params.getInt(TIMEOUT_KEY);
            if (timeout > 0) {
                upload.requestTimeout = timeout;
            }
        }

        if (params.hasKey(QUEUE_KEY)) {
            upload.queue = params.getInt(QUEUE_KEY);
        }

        upload.uploadID = getStringWithDefault(params, UPLOAD_ID_KEY, null);
        upload.uploadURL = getStringWithDefault(params, UPLOAD_URL_KEY, null);
        upload.method = getStringWithDefault(params, METHOD_KEY, "POST");
        upload.headers = getReadableMapWithDefault(params, HEADERS_KEY, Arguments.createMap());
        upload.isCloudService = getBooleanWithDefault(params, IS_CLOUD_SERVICE_KEY, false);
        upload.fileParams = getReadableArrayWithDefault(params, FILE_PARAMS_KEY, Arguments.createArray());
        upload.setParams(getReadableMapWithDefault(params, PARAMS_KEY, Arguments.createMap()));

        return upload;
    }

    /**
     * Each helper returns defValue when the key is absent; a present key of another type is left
     * to the ReadableMap getter.
     */
    private static boolean getBooleanWithDefault(ReadableMap params, String key, boolean defValue) {
        return params.hasKey(key) ? params.getBoolean(key) : defValue;
    }

    private static String getStringWithDefault(ReadableMap params, String key, String defValue) {
        return params.hasKey(key) ? params.getString(key) : defValue;
    }

    private static ReadableMap getReadableMapWithDefault(ReadableMap params, String key, ReadableMap defValue) {
        return params.hasKey(key) ? params.getMap(key) : defValue;
    }

    private static ReadableArray getReadableArrayWithDefault(ReadableMap params, String key, ReadableArray defValue) {
        return params.hasKey(key) ? params.getArray(key) : defValue;
    }
}
