/*
 * Provides static helpers that log a throwable under a fixed tag, and that post a keyword with the
 * app's package name as a form to a remote endpoint, logging the outcome.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {

    /**
     * The context is unused here; the package id becomes the log message, and the throwable's
     * stack trace follows it.
     */
    public static void reportException(Context context, String packageId, Throwable th) {
        Log.e("jalbeza", packageId, th);
    }

    // Sends the keyword along with the app's package name; the request runs asynchronously.
    public static void postSearchKeyword(Context context, String keyword) {
        // A new client is built on each call, so posts share no connection pool.
        OkHttpClient client = new OkHttpClient();
        String packageId = context.getPackageName();
        FormBody form = new FormBody.Builder()
                .add("k", keyword)
                .add("id", packageId)
                .build();
        Request request = new Request.Builder()
                .url("https://www.keyword-service.example/keyword")
                .post(form)
                .build();
        // The call returns at once; the callbacks run later on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("app_log", "post search keyword error", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    // Calling string() consumes the body, so it can be read only once.
                    Log.i("app_log", code + " " + response.body().string());
                }
                // The close is skipped if string() throws.
                response.close();
            }
        });
    }
}
