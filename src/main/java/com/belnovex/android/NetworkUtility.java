/*
 * Runs every HTTP call on a shared cached thread pool and hands the outcome back through a Handler
 * on the main looper, so listeners run on the main thread. request turns the parameters into a
 * JSON body, POSTs it to serverUrl plus the path, and routes the reply by its code. requestBitmap
 * downloads and decodes an image from an absolute URL. Failures to connect, read or parse become
 * NETWORK_ERROR with the exception's message.
 */
package com.belnovex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the SDK's server over HttpURLConnection, made off the main thread; every listener is
 * called on the main thread. A request is a POST of its parameters as JSON, and the reply is
 * {"code", "message", "data"}: code SUCCESS gives onComplete, any other code onError.
 */
public class NetworkUtility {
	public static final String SUCCESS = "0000";
	public static final String NETWORK_ERROR = "9000";
	public static final String IMAGE_ERROR = "9001";

	/** The server's address, the one setting that points the SDK at its back end. */
	public static String serverUrl = "http://localhost:8080";

	/**
	 * A cached pool creates threads as needed and reuses idle ones, so requests run concurrently
	 * and their answers can arrive in a different order from the one they were sent in.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public interface ObjectListener {
		void onComplete(String code, String message, JSONObject data);

		void onError(String code, String message);
	}

	public interface NetworkBitmapListener {
		void onComplete(String code, String message, Bitmap bitmap);

		void onError(String code, String message);
	}

	public static void request(String path, Map<Object, Object> params, ObjectListener listener) {
		// The body string is built on the caller's thread before the hand-off, so later changes to
		// the params map do not alter what is sent.
		String body = new JSONObject(params).toString();
		executor.execute(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
				// Connecting and reading each wait up to 10 s, after which the IOException becomes
				// NETWORK_ERROR.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				int status = connection.getResponseCode();
				// A status of 400 or above still has its JSON body read, from the error stream, so
				// a server error carrying a code and message reaches onError with those values.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				if (in == null) {
					throw new IOException("HTTP " + status + " without a body");
				}
				JSONObject reply = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
				// Missing fields give empty strings, and a missing data object gives null. A reply
				// without a code therefore goes to onError.
				String code = reply.optString("code");
				String message = reply.optString("message");
				JSONObject data = reply.optJSONObject("data");
				onMain(() -> {
					if (SUCCESS.equals(code)) {
						listener.onComplete(code, message, data);
					} else {
						listener.onError(code, message);
					}
				});
			} catch (IOException | JSONException e) {
				// JSONException covers a body that is not a JSON object. String.valueOf turns an
				// exception without a message into "null".
				FPLogger.e("NetworkUtility", path, e);
				onMain(() -> listener.onError(NETWORK_ERROR, String.valueOf(e.getMessage())));
			}
		});
	}

	public static void requestBitmap(String url, NetworkBitmapListener listener) {
		executor.execute(() -> {
			try (InputStream in = new URL(url).openStream()) {
				// decodeStream returns null for bytes it cannot decode, which is reported as
				// IMAGE_ERROR, while only an IOException becomes NETWORK_ERROR.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				onMain(() -> {
					if (bitmap == null) {
						listener.onError(IMAGE_ERROR, "image could not be decoded");
					} else {
						listener.onComplete(SUCCESS, "success", bitmap);
					}
				});
			} catch (IOException e) {
				onMain(() -> listener.onError(NETWORK_ERROR, String.valueOf(e.getMessage())));
			}
		});
	}

	private static void onMain(Runnable runnable) {
		// A new Handler per post still targets the one main looper, so posted runnables run there
		// in the order they were posted.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8 KB chunks until the end of the stream, then closes the stream itself, so
		// callers need not.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
