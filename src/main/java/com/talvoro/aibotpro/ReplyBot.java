/*
 * Turns one chat message into a single reply by posting it to a chat completions endpoint and
 * handing the answer to the service's ReplyCallback. handleMessage makes the HTTP call on the
 * calling thread and blocks until it ends, so Android forbids calling it on the main thread.
 * Server and key are read from SharedPreferences on every call, so start-screen edits apply to the
 * next message without a new bot.
 */
package com.talvoro.aibotpro;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import unnamed.StringDecoder;

// Asks the AI server, whose address and key the start screen stores, for a reply to a chat message.
public class ReplyBot {
	static final String SERVER = "server", KEY = "apiKey";
	private final SharedPreferences prefs;
	private final AutoReplyService.ReplyCallback callback;

	public ReplyBot(Context context, AutoReplyService.ReplyCallback callback) {
		prefs = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
		this.callback = callback;
	}

	// A connection error, an answer other than 200 or a malformed answer sends nothing.
	public void handleMessage(String title, String message, boolean replyAllowed, String packageName) {
		if (!replyAllowed) {
			return;
		}
		String reply;
		try {
			// Title and message become one user turn, such as "Family: hi"; no earlier history is
			// sent.
			JSONObject turn = new JSONObject().put("role", "user").put("content", title + ": " + message);
			byte[] request = new JSONObject().put("model", "gpt-4o-mini").put("messages", new JSONArray().put(turn))
					.toString().getBytes(StandardCharsets.UTF_8);
			// If no server is stored, the address has no protocol, new URL throws, and the catch
			// ends the call.
			HttpURLConnection conn = (HttpURLConnection) new URL(prefs.getString(SERVER, "") + "/v1/chat/completions").openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Authorization", "Bearer " + prefs.getString(KEY, ""));
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			String body;
			try (InputStream in = conn.getInputStream()) {
				body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
			// Takes the first choice's message content. A missing field throws JSONException, so
			// nothing is sent.
			reply = new JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
		} catch (Exception err) {
			return;
		}
		// Reached only after a reply was parsed, and the reply is always sent as a one-element
		// list.
		callback.sendMessages(Collections.singletonList(reply));
	}
}
