/*
 * Callbacks through which LLUpload and ProgressOutputStream report an upload's start, byte
 * progress, server reply and failure, keyed by upload ID.
 */
package net.calnonor.lluploader;

public interface LLUploadListener {
    void lluploadStarted(String uploadID, int queue);
    void lluploadCompletedWitStatus(String uploadID, int status, String response);
    void lluploadFailedWithError(String uploadID, String error);
    void lluploadBytesUploaded(String uploadID, int queue, long bytesSent, long totalBytes);
}
