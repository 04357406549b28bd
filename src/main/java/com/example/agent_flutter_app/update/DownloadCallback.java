package com.example.agent_flutter_app.update;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * @apiNote 网络请求回调类
 */
public class DownloadCallback implements Callback {

    // 下载到的文件路径
    private String destFileDir = "";
    // 已下载到的文件大小
    private long fileSize = 0;
    // 下载状态返回主线程Handler
    private Handler handler = null;
    // 下载进程Call
    private Call call = null;
    // 下载文件完成
    public static final int DOWNLOAD_FILE_SUCCESS = 0x12;
    // 下载文件中
    public static final int DOWNLOAD_FILE_PROCESSING = 0x13;
    // 下载文件失败
    public static final int DOWNLOAD_FILE_FAILED = 0x11;

    public DownloadCallback(long fileSize, String destFileDir, Handler handler, Call call) {
        this.destFileDir = destFileDir;
        this.fileSize = fileSize;
        this.handler = handler;
        this.call = call;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.i("download_file", "下载文件失败");
        downloadFailedCallBack(e.toString());
    }

    /**
     * Resumes a partial download by appending the response body at offset fileSize, posting
     * progress and then a result to the handler.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody responseBody = response.body();
        InputStream inputStream = null;//输入流
        RandomAccessFile randomAccessFile = null;//随机访问文件
        try {
            Log.i("download_file", "开始下载文件");
            // An error status such as 416 is a failure: its body is not the file.
            if (!response.isSuccessful()) {
                response.close();
                downloadFailedCallBack("HTTP " + response.code());
                return;
            }
            // A server that ignores Range answers 200 with the whole file, which is written from
            // the start.
            if (response.code() != 206) {
                this.fileSize = 0;
            }
            // 响应消息长度
            long contentLength = responseBody.contentLength();
            // 已下载消息长度+响应消息长度
            // An unknown length stays -1 rather than a total that the bytes would run past.
            long allLength = contentLength < 0 ? contentLength : this.fileSize + contentLength;
            Log.i("download_file", "下载中获取文件的总大小：" + allLength);
            // Only an empty body leaves nothing to write; an unknown length (-1) is read to its end.
            if (contentLength == 0) {
                // 下载完成
                downloadSuccessCallBack();
                return;
            }
            inputStream = responseBody.byteStream();
            if (inputStream != null) {
                // 写文件
                File destFile = new File(destFileDir);
                // "rwd" writes content synchronously to the device, so every 1024-byte chunk
                // reaches storage before the next read.
                randomAccessFile = new RandomAccessFile(destFile, "rwd");
                // Writing starts after the bytes already present, matching the Range offset sent
                // with the request (at 0 for a whole-file answer).
                randomAccessFile.seek(this.fileSize);//跳过已经下载的字节。

                // 进度基数
                long total = this.fileSize;
                //分段读写文件，减少内存占用
                byte[] buffer = new byte[1024];

                int len = 0;
                //开始下载
                while ((len = inputStream.read(buffer)) != -1) {
                    //随机访问文件，可以指定断点续传的起始位置
                    randomAccessFile.write(buffer, 0, len);
                    // total counts the existing bytes too, so progress is measured against the
                    // whole file.
                    total += len;
                    // 更新进度
                    downloadProcessingCallBack(total, allLength);
                }
            }
            // 下载完成
            downloadSuccessCallBack();
        } catch (Exception e) {
            // A failure leaves the bytes already written in place, so the next request resumes
            // after them.
            downloadFailedCallBack(e.toString());
            Log.e("network_request_log", e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException ioException) {
                }
            }
        }
    }

    /**
     * @apiNote 下载失败
     */
    protected void downloadFailedCallBack(String str) {
        // Without a handler nothing is reported and the call is not cancelled.
        if (this.handler == null) {
            return;
        }
        Message message = new Message();
        message.what = DOWNLOAD_FILE_FAILED;
        message.obj = str;
        this.handler.sendMessage(message);
        try {
            this.call.cancel();
        } catch (Exception ex) {
        }
        // A failure or success callback nulls the call, so a later failure or success callback
        // hits null; the try block swallows that.
        this.call = null;
    }

    /**
     * @apiNote 下载成功
     */
    protected void downloadSuccessCallBack() {
        if (this.handler == null) {
            return;
        }
        File file = new File(this.destFileDir);
        Message message = new Message();
        message.what = DOWNLOAD_FILE_SUCCESS;
        message.obj = Uri.fromFile(file);
        this.handler.sendMessage(message);
        try {
            this.call.cancel();
        } catch (Exception ex) {
        }
        this.call = null;

    }

    /**
     * @apiNote 下载中
     */
    protected void downloadProcessingCallBack(long sendLength, long allLength) {
        if (this.handler == null) {
            return;
        }
        Message message = new Message();
        message.what = DOWNLOAD_FILE_PROCESSING;
        // Percent as a float, e.g. 5000 of 10000 gives 50.0; when allLength is -1 from an unknown
        // length this goes negative.
        message.obj = sendLength * 100.0f / allLength;
        this.handler.sendMessage(message);
    }

}
