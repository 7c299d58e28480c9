/*
 * Stand-in for the app's servers, which can't be had here: one small local HTTP server on one
 * port (the JDK's com.sun.net.httpserver), routing by path alone (the servers' paths don't
 * overlap):
 *  - the note sync API, common/ sync/ web/ (NoteApi: a small working replacement, in memory);
 *  - the account platform UAP, login... user... checksession avatar/update ndsoap/ //logout
 *    (Uap: a plain sign-in stand-in);
 *  - version check, feedback, crash upload and the avatar image (Misc).
 * The app is pointed at it with -Dnote.server=http://127.0.0.1:PORT (com.nd.android.common
 * .ServerSetting). Alone:
 *   java -cp target/classes:target/lib/gson-2.13.2.jar com.nd.stubserver.LocalServer 8765
 * Requests are served one at a time (the server's own dispatch thread), so the state needs no locks.
 */
package com.nd.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocalServer implements HttpHandler {
	/** JSON objects are Maps, arrays Lists, whole numbers Long; nulls are written, nothing HTML-escaped. */
	static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.serializeNulls().disableHtmlEscaping().create();
	private final HttpServer server;
	private final Uap uap = new Uap();
	private final NoteApi note = new NoteApi(uap);
	private final Misc misc = new Misc(uap);

	private LocalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on the port, 0 = any free port. */
	public static LocalServer start(int port) throws IOException {
		return new LocalServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The version check answers with this version and download address from now on. */
	public void publishVersion(String ver, String downUrl) {
		misc.publish(ver, downUrl);
	}

	/** Answers a feedback question, as the staff would; false if the question is unknown. */
	public boolean answerAdvise(String questno, String answer) {
		return misc.answer(questno, answer);
	}

	/** The SMS code the account platform last sent to the phone, as the phone receives it; null if none. */
	public String smsCode(String phone) {
		return uap.smsCode(phone);
	}

	/** The crashes the crash server has received, as it stored them. */
	public List<Object> crashes() {
		return misc.crashes;
	}

	public static void main(String[] args) throws IOException {
		LocalServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.port());
	}

	/** A number or numeric string of m[k] as long; 0 when absent or not a number. */
	static long num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		if (v instanceof Number)
			return ((Number) v).longValue();
		try {
			return v == null ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** m[k] as text; "" when absent or null. */
	static String str(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? "" : v.toString();
	}

	/** A new object of key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = new Req(ex);
			reply = route(r);
		} catch (Exception e) {
			reply = Reply.error(400, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Reply route(Req r) throws IOException {
		String p = r.path;
		if (p.startsWith("common/") || p.startsWith("sync/") || p.startsWith("web/"))
			return note.handle(r);
		Reply reply = misc.handle(r);
		if (reply == null)
			reply = uap.handle(r);
		return reply != null ? reply : Reply.error(404, "no such path: " + p);
	}

	/** One request: path without leading slashes, query values (percent-decoded), body. */
	static class Req {
		final String path;
		final Map<String, String> query = new HashMap<String, String>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			// the raw text: a path "//logout/1" would otherwise read as host "logout"
			String uri = ex.getRequestURI().toString();
			int q = uri.indexOf('?');
			String p = q < 0 ? uri : uri.substring(0, q);
			while (p.startsWith("/"))
				p = p.substring(1);
			path = p;
			if (q >= 0)
				for (String kv : uri.substring(q + 1).split("&")) {
					int eq = kv.indexOf('=');
					if (kv.length() > 0)
						query.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : decode(kv.substring(eq + 1)));
				}
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				b.write(buf, 0, n);
			body = b.toByteArray();
		}

		private static String decode(String v) throws UnsupportedEncodingException {
			return URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"); // the client sends '+' as is
		}

		String q(String name) {
			String v = query.get(name);
			return v == null ? "" : v;
		}

		long qnum(String name) {
			try {
				return Long.parseLong(q(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> json() throws UnsupportedEncodingException {
			return body.length == 0 ? obj() : (Map<String, Object>) GSON.fromJson(new String(body, "UTF-8"), Object.class);
		}
	}

	static class Reply {
		final int status;
		final byte[] body;
		final String type;

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}

		static Reply json(int status, Object value) {
			try {
				return new Reply(status, GSON.toJson(value).getBytes("UTF-8"), "application/json; charset=utf-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		static Reply ok(Object value) {
			return json(200, value);
		}

		static Reply error(int status, String msg) {
			return json(status, obj("msg", msg, "status", status));
		}

		static Reply bytes(byte[] data) {
			return new Reply(200, data, "application/octet-stream");
		}
	}
}
