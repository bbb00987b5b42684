/*
 * Downloads one file over HTTP into a directory on a background thread and reports progress,
 * completion or failure to a Listener. load stores the URL, the directory and the Handler, then
 * start launches the worker. Each callback is posted through the Handler, so it runs on that
 * handler's thread and not on the worker. The worker and cancel() share the started flag; clearing
 * it stops the copy loop. Callbacks are posted only when both listener and handler are set, so
 * setListener must come before load.
 */
package name.brirezo.vc;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 处理apk的下载
 */
public class Downloader {
    
    // 下载包的地址
    private String fileUrl;
    // 下载内容存放的目录地址
    private String distDir;
    // 下载包存放的地址
    private String distFile;
    /**
     * Volatile so that a cancel from another thread is seen by the worker's loop at its next read.
     */
    private volatile boolean started;
    private Listener listener;
    private Handler handler;
    
    public void load(String fileUrl, String distDir, Handler handler) {
        this.fileUrl = fileUrl;
        this.distDir = distDir;
        // A trailing slash is removed because the file path is later built as dir + "/" + name;
        // "a/b/" becomes "a/b".
        if (this.distDir.endsWith("/")) {
            this.distDir = this.distDir.substring(0, this.distDir.length() - 1);
        }
        this.handler = handler;
        start();
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null until the worker builds the path; it is written on the worker thread.
     */
    public String getDistFile() {
        return distFile;
    }

    private void start() {
        this.started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                FileOutputStream fos = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(fileUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    
                    // 获取下载的文件的长度, 方便计算下载进度。
                    final long total = conn.getContentLength();
                    if (total <= -1) {
                        Log.d("downloader", "No data to downloader." + fileUrl);
                        throw new Exception("No data to downloader." + fileUrl);
                    }
                    is = conn.getInputStream();
                    bis = new BufferedInputStream(is);

                    // 保存文件
                    checkAndCreateDir(distDir);
                    // The name is the last URL segment, so a URL ending in "/app.apk" saves to
                    // distDir/app.apk, and FileOutputStream overwrites any existing file with that
                    // name.
                    distFile = distDir + "/" + getFileName(fileUrl);
                    fos = new FileOutputStream(distFile);
                    bos = new BufferedOutputStream(fos);

                    // 计算下载和保存进度
                    byte[] buff = new byte[4096];
                    int len = -1;
                    long process = 0;
                    while ( (len = bis.read(buff)) != -1) {
                        // The flag is checked after each read, so a cancel takes effect within one
                        // 4096-byte chunk; the partial file stays on disk and no callback is
                        // posted.
                        if (!started) {
                            Log.d("downloader", "canceled!");
                            bos.close();
                            bis.close();
                            started = false;
                            return;
                        }
                        
                        bos.write(buff, 0, len);
                        process += len;
                        Log.d("downloader", "read=" + process + ", total=" + total);
                        
                        // This is a final copy for the posted runnable. One loading callback is
                        // posted per chunk: 10000 bytes gives 4096, 8192, then 10000.
                        final long temp = process;
                        if (listener != null && handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.loading(temp, total);
                                }
                            });
                        }
                    }
                    // Closing flushes the buffered output before done is posted, so the listener
                    // gets the whole file.
                    bos.close();
                    bis.close();
                    started = false;
                    
                    if (listener != null && handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.done(distFile);
                            }
                        });
                    }
                    
                } catch (Exception e) {
                    // Every failure ends here, including the missing-length case above: the
                    // streams are closed and the message is posted to error.
                    Log.d("downloader", e.getMessage(), e);
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (Exception be) {
                            Log.d(getClass().getSimpleName(), be.getMessage());
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception be) {
                            Log.d(getClass().getSimpleName(), be.getMessage());
                        }
                    }
                    if (listener != null && handler != null) {
                        
                        final String errorMessage = e.getMessage();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.error(errorMessage);
                            }
                        });
                    }
                } finally {
                    // finally also runs on the cancel return, so the connection is released on
                    // every path.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            private void checkAndCreateDir(String dir) {
                File file = new File(dir);
                // If mkdirs fails, the FileOutputStream that follows throws and the error path
                // runs.
                if (!file.exists() || !file.isDirectory()) {
                    file.mkdirs();
                }
            }
            private String getFileName(String fileUrl) {
                // A URL with no slash is used whole as the file name.
                int idx = fileUrl.lastIndexOf("/");
                if (idx != -1) {
                    return fileUrl.substring(idx + 1);
                }
                return fileUrl;
            }
        }).start();
    }
    
    /**
     * This only clears the flag; the worker notices it at its next read.
     */
    public synchronized void cancel() {
        started = false;
    }
    
    public interface Listener {
        
        // 加载进度
        void loading(long process, long total);
        
        // 加载完成后回调，distFile：保存的文件地址
        void done(String distFile);
        
        // 错误时回调，errorMessage：错误信息
        void error(String errorMessage);
    }
    
}
