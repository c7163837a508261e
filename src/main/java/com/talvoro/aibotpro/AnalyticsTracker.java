/*
 * Builds a URL-encoded form from the stored params, sends it with HttpURLConnection on a new
 * background thread, and reports the outcome through AnalyticsCallback on the Activity's UI
 * thread. setParams has to come before startRequest, because the worker reads the params field
 * only when it runs. Any HTTP status reaches onResponse, with the body read from the error stream
 * at 400 or above. Only a thrown exception reaches onError.
 */
package com.talvoro.aibotpro;

import android.app.Activity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

// Sends a request with the params as a form body off the UI thread and calls back on the UI thread.
public class AnalyticsTracker {
	private final Activity activity;
	/**
	 * Starts empty, so a request sent before setParams carries an empty form.
	 */
	private HashMap<String, Object> params = new HashMap<>();

	public AnalyticsTracker(Activity activity) {
		this.activity = activity;
	}

	// The type says how the params go; the app sends only 0, a URL-encoded form body.
	public void setParams(HashMap<String, Object> params, int type) {
		this.params = params;
	}

	public void startRequest(String method, String url, String tag, AnalyticsCallback callback) {
		new Thread(() -> {
			try {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, Object> param : params.entrySet()) {
					// Puts '&' only before the second and later pairs. For {note="a b&c"} this
					// gives note=a+b%26c, and a null value becomes the text null through
					// String.valueOf.
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setRequestMethod(method);
				// A GET writes no body, so the form built above is dropped for it.
				if (!method.equals("GET")) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setDoOutput(true);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(form.toString().getBytes("UTF-8"));
					}
				}
				// getErrorStream can return null when there is no body, and read turns that into
				// an empty result.
				String body = read(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream());
				HashMap<String, Object> headers = new HashMap<>();
				for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
					// HttpURLConnection lists the status line under a null key; skipping it leaves
					// only named headers in the map.
					if (header.getKey() != null) {
						headers.put(header.getKey(), header.getValue());
					}
				}
				activity.runOnUiThread(() -> callback.onResponse(tag, body, headers));
			} catch (Exception err) {
				// getMessage() can be null, and it is passed on unchanged.
				activity.runOnUiThread(() -> callback.onError(tag, err.getMessage()));
			}
		}).start();
	}

	private static String read(InputStream in) {
		if (in == null) {
			return "";
		}
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token. An empty stream has no token, so the result is empty.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	public interface AnalyticsCallback {
		void onResponse(String tag, String response, HashMap<String, Object> headers);
		void onError(String tag, String message);
	}
}
