/*
 * Wraps the request stream to count bytes written through write() and report them to the listener,
 * at most about once every 16 ms. writeString writes straight to the wrapped stream, so text sent
 * that way is not counted, and totalBytes is only echoed in reports. Overriding write(byte[], int,
 * int) passes whole chunks on instead of FilterOutputStream's byte-by-byte default.
 */
package net.calnonor.lluploader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream {

    long bytesSent = 0;
    long totalBytes;
    String id;
    private LLUploadListener progressListener;
    /**
     * Starts at 0, so the first counted write always reports.
     */
    long lastPublish;
    int queue;

    public ProgressOutputStream(OutputStream base, long totalBytes, String id, int queue, LLUploadListener progressListener) {
        super(base);

        this.totalBytes = totalBytes;
        this.id = id;
        this.queue = queue;
        this.progressListener = progressListener;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        publishProgress(len);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        publishProgress(1);
    }

    public void writeString(String s) throws IOException {
        out.write(s.getBytes());
    }

    // Reports progress at most once every 16 ms
    private void publishProgress(int length) {

        bytesSent += length;
        long now = System.currentTimeMillis();

        // Reports only when more than 16 ms have passed since the last report, on the writing
        // thread. The final bytes can go unreported, which is why LLUpload sends its own end
        // report.
        if (progressListener != null && now > lastPublish + 16) {
            lastPublish = now;
            progressListener.lluploadBytesUploaded(id, queue, bytesSent, totalBytes);
        }
    }
}
