// Stand-in for the AI server, which can't be had here: answers POST /v1/chat/completions with a
// chat completion whose reply repeats the last user message. Not part of the app.
// Start: java stubs/server/aiserver/AiServer.java 8080
package aiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiServer {
	// A "role" or "content" member with its JSON string value, still escaped.
	private static final Pattern MEMBER = Pattern.compile("\"(role|content)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	public static void main(String[] args) throws IOException {
		System.out.println("AI server stand-in on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/chat/completions", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String last = null, role = null, content = null;
			Matcher member = MEMBER.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			while (member.find()) {
				if (member.group(1).equals("role")) {
					role = member.group(2);
				} else {
					content = member.group(2);
				}
				if (role != null && content != null) {
					last = role.equals("user") ? content : last;
					role = content = null;
				}
			}
			// Any non-blank Bearer token passes here, unlike the real chat completions service,
			// which answers 401 for a key it does not accept. The model named in the request is
			// never read.
			int status = !exchange.getRequestMethod().equals("POST") ? 405
					: auth == null || !auth.matches("Bearer \\S+") ? 401 : last == null ? 400 : 200;
			String body = status != 200 ? "{\"error\":{\"code\":" + status + "}}"
					: "{\"object\":\"chat.completion\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":\"You said: "
					+ last + "\"},\"finish_reason\":\"stop\"}]}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return server;
	}
}
