package com.example.agent_flutter_app.update;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @apiNote HttpClient连接类
 */
public class DownloadConnection {

    /**
     * Lazy singleton without synchronization, so two threads calling at the same moment may each
     * build an instance.
     */
    private static DownloadConnection INSTANCE = null;
    protected OkHttpClient okHttpClient = null;

    public DownloadConnection() {
        getOkHttpClient();
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static DownloadConnection getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadConnection();
        }
        return INSTANCE;
    }

    /**
     * Gets ok http client.
     *
     * @return the ok http client
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)//设置连接超时时间
                    .writeTimeout(30, TimeUnit.SECONDS)//设置写的超时时间
                    .readTimeout(30, TimeUnit.SECONDS)//设置读取数据超时时间
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Down load file down load. 开始下载文件
     *
     * @param url         the url 下载路径
     * @param destFileDir the dest file dir 下载到本地路径
     * @param handler     the handler
     * @return the down load 是否进入下载队列
     */
    public Call downLoadFile(String url, String destFileDir, Handler handler) {
        if (okHttpClient == null) {
            return null;
        }
        long fileSize = this.getFileSize(destFileDir);
        // Asks only for the bytes after those already saved; a server that ignores Range sends the
        // whole file, which is then written from the start.
        Request.Builder builder = new Request.Builder().url(url).header("RANGE", "bytes=" + fileSize + "-");

        Request request = builder.build();
        Call call = okHttpClient.newCall(request);
        Callback callback = new DownloadCallback(fileSize, destFileDir, handler, call);
        // Asynchronous, so DownloadCallback runs on an OkHttp worker thread and reaches the UI
        // only through the handler.
        call.enqueue(callback);
        Log.i("download_file", "下载文件路径：" + url);
        return call;
    }

    /**
     * 获取文件大小，文件不存在时创建空文件
     */
    public long getFileSize(String path) {
        long size = 0;
        FileChannel fc = null;
        try {
            File f = new File(path);
            if (!f.exists() || !f.isFile()) {
                // Also called when the path names a directory, where creation fails and size stays
                // 0.
                f.createNewFile();
            } else {
                fc = new FileInputStream(f).getChannel();
                size = fc.size();
                Log.i("download_file", "下载文件大小：" + size);
            }
        } catch (FileNotFoundException e) {
            Log.e("download_file", e.getMessage());
        } catch (IOException e) {
            Log.e("download_file", e.getMessage());
        } finally {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    Log.e("download_file", e.getMessage());
                }
            }
        }
        return size;
    }


    /**
     * @apiNote 获取下载文件的大小
     */
    public long obtainContentLength(String url) {
        // 已下载消息长度
        long sendLength = 0;
        Request.Builder builder = new Request.Builder().url(url);
        Request request = builder.build();
        try {
            // Synchronous call; it blocks, so it must not run on the main thread.
            Response response = okHttpClient.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                // 响应消息长度
                long contentLength = response.body().contentLength();
                // 已下载消息长度+响应消息长度
                long allLength = sendLength + contentLength;
                Log.i("download_file", "下载前获取文件的总大小：" + allLength);
                response.body().close();
                // Returns -1 when the server gives no length; 0 on an error or a non-2xx response.
                return allLength;
            } else if (response != null) {
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sendLength;
    }

}
