/*
 * Wraps one shared OkHttp client for asynchronous GET requests and reports results through
 * NetCallback. doGet adds the optional query parameters and headers, enqueues the call and, when
 * it completes, takes exactly one path. A transport failure or a non-2xx status goes to
 * callback.onFailure. An image content type is decoded into a Bitmap for callback.loadImage. Any
 * other body is read as text and passed first to dataCallback.onData on the network thread, then
 * to callback.onSuccess on the main thread. The singleton keeps a Handler on the main looper for
 * those posts.
 */
package com.mirerio.mixmic.webservice.okhttp3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp3 封装：异步GET。callback 在主线程收到结果（文本 onSuccess，图片 loadImage，失败 onFailure），
 * dataCallback 在网络线程收到成功返回的原始文本（onData）。
 */
public class OkHttp3Utils {

	public interface NetCallback {
		void onSuccess(int code, String content);

		void onFailure(int code, String msg);

		void loadImage(Bitmap bitmap);

		void onData(String data);
	}

	/**
	 * Created lazily under the class lock in getInstance from the application context, so it keeps
	 * no activity alive.
	 */
	private static OkHttp3Utils instance;

	private final OkHttpClient client;
	private final Handler handler;

	private OkHttp3Utils(Context context) {
		// Connects within 10 s and allows 30 s between reads. Both limits apply to every request
		// made through this shared client.
		client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS).build();
		handler = new Handler(context.getMainLooper());
	}

	public static synchronized OkHttp3Utils getInstance(Context context) {
		if (instance == null)
			instance = new OkHttp3Utils(context.getApplicationContext());
		return instance;
	}

	/**
	 * @param params 追加到URL的查询参数，可为null
	 * @param headers 请求头，可为null
	 */
	public void doGet(String url, Map<String, String> params, Map<String, String> headers,
			final NetCallback callback, final NetCallback dataCallback) {
		// HttpUrl.get throws IllegalArgumentException for a malformed URL, on the caller's thread
		// and before anything is enqueued. addQueryParameter encodes each name and value.
		HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet())
				urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
		}
		Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build()).get();
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet())
				requestBuilder.addHeader(entry.getKey(), entry.getValue());
		}
		client.newCall(requestBuilder.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Transport errors report code -1. String.valueOf turns a null message
						// into the text "null" instead of passing null.
						callback.onFailure(-1, String.valueOf(e.getMessage()));
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				final int code = response.code();
				try {
					// A non-2xx status reports the HTTP code and reason phrase, and the body is
					// never read.
					if (!response.isSuccessful()) {
						final String msg = response.message();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFailure(code, msg);
							}
						});
						return;
					}
					MediaType type = response.body().contentType();
					// Only the top-level type is checked, so image/png and image/jpeg both take
					// this path. decodeByteArray returns null for data it cannot decode, and that
					// null is passed on to loadImage.
					if (type != null && type.type().equals("image")) {
						byte[] bytes = response.body().bytes();
						final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.loadImage(bitmap);
							}
						});
						return;
					}
					final String content = response.body().string();
					// Runs directly on OkHttp's background thread, before the main-thread post.
					// dataCallback must be non-null for text responses, and its onData runs off
					// the UI thread.
					dataCallback.onData(content);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(code, content);
						}
					});
				} finally {
					// Closing in finally releases the response on every path, including the two
					// early returns above.
					response.close();
				}
			}
		});
	}
}
