/*
 * Builds one OkHttp request per instance and runs it on a shared client with 10-second connect and
 * read timeouts. A caller picks get or post with a URL, optionally adds headers and a FormBody,
 * then calls perform, either synchronously or with a SimpleCallback. Both paths convert the
 * response through toSimpleResponse. For a 2xx code the body text goes in the success slot, and
 * for any other code it goes in the failure slot. The async path posts every outcome to the main
 * looper, so callbacks can touch views.
 */
package com.hikvision.cloud.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.hikvision.cloud.sdk.http.simple.SimpleCallback;
import com.hikvision.cloud.sdk.http.simple.SimpleResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求，交给OkHttp执行；异步请求的回调都在主线程
 */
public class HikHttp
{

    /**
     * One client serves every request, so connections and threads are pooled. It is built once,
     * when the class loads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Each perform builds a fresh Request from this builder's current state.
     */
    private final Request.Builder mBuilder;

    private HikHttp(String url)
    {
        mBuilder = new Request.Builder().url(url);
    }

    public static HikHttp get(String url)
    {
        return new HikHttp(url);
    }

    public static HikHttp post(String url)
    {
        return new HikHttp(url);
    }

    /**
     * Switches the method to POST. Without this call the request goes out as a GET, whichever
     * factory created it, because the OkHttp builder defaults to GET.
     */
    public HikHttp body(FormBody body)
    {
        mBuilder.post(body.toRequestBody());
        return this;
    }

    public HikHttp addHeader(String key, String value)
    {
        // 未初始化时鉴权值为null，不带该请求头，由服务器拒绝
        if (value != null)
        {
            mBuilder.addHeader(key, value);
        }
        return this;
    }

    /**
     * 同步请求，不要在主线程调用
     */
    public SimpleResponse<String, String> perform() throws IOException
    {
        // try-with-resources closes the response and frees its connection once the body has been
        // read into a string.
        try (Response response = CLIENT.newCall(mBuilder.build()).execute())
        {
            return toSimpleResponse(response);
        }
    }

    /**
     * 异步请求，结果在主线程回调
     */
    public void perform(final SimpleCallback<String> callback)
    {
        // A main-looper Handler delivers results, because OkHttp runs enqueue callbacks on its own
        // background threads.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        CLIENT.newCall(mBuilder.build()).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // A connection failure, a timeout or a cancellation all arrive here as
                // onException.
                mainHandler.post(() -> callback.onException(e));
            }

            @Override
            public void onResponse(Call call, Response response)
            {
                try
                {
                    // The body is read here on the background thread, before posting. The lambda
                    // posted below only carries the finished string.
                    final SimpleResponse<String, String> simpleResponse = toSimpleResponse(response);
                    mainHandler.post(() -> callback.onResponse(simpleResponse));
                }
                catch (IOException e)
                {
                    // A failure while reading the body reaches the caller the same way as a
                    // network failure.
                    mainHandler.post(() -> callback.onException(e));
                }
                finally
                {
                    // Closed whether or not reading succeeded. The posted work no longer needs the
                    // response.
                    response.close();
                }
            }
        });
    }

    private static SimpleResponse<String, String> toSimpleResponse(Response response) throws IOException
    {
        // The whole body is read first, so error bodies are kept as well. For example, a 403 with
        // body X gives code 403, succeed null and failed X.
        String body = response.body().string();
        // isSuccessful means a code from 200 to 299.
        if (response.isSuccessful())
        {
            return new SimpleResponse<>(response.code(), body, null);
        }
        return new SimpleResponse<>(response.code(), null, body);
    }
}
