package com.cynovik.sdk.core;

import android.content.Context;

import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

/**
 * Queue of file downloads: tasks run two at a time on background threads, and download fetches a
 * server path into a temporary file, reporting progress.
 */
class DownloadTaskManager {

    interface ProgressListener {
        void onProgress(long bytes, long contentLength);
    }

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    DownloadTaskManager(Context context) {
    }

    void enqueue(Runnable task) {
        mExecutor.execute(task);
    }

    /**
     * Blocking. The caller deletes the returned file. contentLength is -1 when the server does not
     * send it.
     */
    File download(String path, ProgressListener listener) throws Exception {
        File file = File.createTempFile("download", ".zip", LfyResource.getCacheRootPath());
        try (ResponseBody body = new RequestUtil.SimpleHttpGetCall(path).call().body();
             InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(file)) {
            long contentLength = body.contentLength();
            long bytes = 0;
            byte[] buffer = new byte[8192];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
                bytes += size;
                if (listener != null) {
                    listener.onProgress(bytes, contentLength);
                }
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
