// Stand-in for the learning server that the app talks to (its JSON API at study/api/service.ashx,
// its form POSTs and the pages and files it opens). It runs on the JDK's HTTP server on a free
// loopback port, seeds its data from stubs/stubserver/data/*.json and keeps what the app sends in memory.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class LearningServer {

	/** An API method: returns the value of "data", or throws Fail for an error reply. */
	public interface Api {
		JsonElement call(Req r) throws Fail;
	}

	/** A page or file: returns the reply, or null when it does not serve this request. */
	public interface Page {
		Reply serve(Req r) throws Fail;
	}

	public static class Fail extends Exception {
		final int code;

		public Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static class Reply {
		final int status;
		final String type;
		final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply html(String text) {
			return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** One request: its path, its query and form parameters and the member of its session. */
	public class Req {
		public final String path;
		public final Map<String, String> params;
		/** The raw request body (the SOAP call's XML). */
		public byte[] body = new byte[0];
		/** Set by login: the session that the reply hands out. */
		public String newSessionId;
		boolean api;

		Req(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}

		public String str(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		public int num(String name, int def) {
			try {
				return Integer.parseInt(str(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/** The logged-in member of this request's session (sessionid, or memberid for pages). */
		public JsonObject member() throws Fail {
			String id = sessions.get(str("sessionid"));
			if (id == null && !api && !str("memberid").isEmpty())
				id = str("memberid");
			JsonObject m = id == null ? null : findMember(id);
			if (m == null)
				throw new Fail(101, "登录已失效，请重新登录");
			return m;
		}
	}

	public final Map<String, JsonObject> data = new HashMap<>();
	final Map<String, Api> apis = new ConcurrentHashMap<>();
	final Map<String, Page> pages = new ConcurrentHashMap<>();
	/** sessionid -> MemberID */
	public final Map<String, String> sessions = new ConcurrentHashMap<>();
	final File dataDir;
	HttpServer http;

	public LearningServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		reset();
	}

	/** Reloads the seed data, drops every session and registers the methods and pages anew (undoing a test's own). */
	public synchronized void reset() throws IOException {
		sessions.clear();
		for (File f : dataDir.listFiles()) {
			if (f.getName().endsWith(".json")) {
				String name = f.getName().substring(0, f.getName().length() - 5);
				data.put(name, JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
			}
		}
		apis.clear();
		pages.clear();
		SystemApi.register(this);
		CourseApi.register(this);
		ExamApi.register(this);
		StudyApi.register(this);
	}

	public void api(String method, Api api) {
		apis.put(method.toLowerCase(Locale.ROOT), api);
	}

	/** Serves a path (lower-case, without the leading slash). */
	public void page(String path, Page page) {
		pages.put(path.toLowerCase(Locale.ROOT), page);
	}

	public JsonObject findMember(String memberId) {
		for (JsonElement e : data.get("system").getAsJsonArray("Members")) {
			if (e.getAsJsonObject().get("MemberID").getAsString().equals(memberId))
				return e.getAsJsonObject();
		}
		return null;
	}

	public String newSession(String memberId) {
		String id = UUID.randomUUID().toString();
		sessions.put(id, memberId);
		return id;
	}

	/** Starts on a free loopback port and returns the base URL, ending with "/". */
	public String start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.start();
		return url();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> params = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				parse(new String(body, StandardCharsets.UTF_8), params);
			Req r = new Req(path, params);
			r.body = body;
			reply = dispatch(r, body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = json(error(500, "服务器错误"));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply.body);
		}
	}

	Reply dispatch(Req r, byte[] body) {
		String lower = r.path.toLowerCase(Locale.ROOT);
		if (lower.endsWith("study/api/service.ashx")) {
			Api api = apis.get(r.str("method").toLowerCase(Locale.ROOT));
			if (api == null)
				return json(error(404, "未知的方法"));
			r.api = true;
			try {
				JsonObject o = new JsonObject();
				JsonElement d = api.call(r);
				o.addProperty("sessionid", r.newSessionId != null ? r.newSessionId : r.str("sessionid"));
				o.add("data", d);
				return json(o);
			} catch (Fail f) {
				return json(error(f.code, f.getMessage()));
			}
		}
		try {
			Page page = pages.get(lower);
			Reply reply = page == null ? null : page.serve(r);
			if (reply != null)
				return reply;
		} catch (Fail f) {
			return Reply.html("<html><body>" + f.getMessage() + "</body></html>");
		}
		File f = new File(new File(dataDir, "files"), r.path);
		try {
			if (f.getCanonicalPath().startsWith(new File(dataDir, "files").getCanonicalPath()) && f.isFile())
				return new Reply(200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			// falls through to 404
		}
		return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** A key's text, "" when the object or the key is absent or null. */
	public static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	public static JsonObject find(List<JsonObject> l, String key, String value) {
		for (JsonObject o : l)
			if (str(o, key).equals(value))
				return o;
		return null;
	}

	/** The OK flag that the app reads as data.Success. */
	public static JsonObject ok(boolean success) {
		JsonObject o = new JsonObject();
		o.addProperty("Success", success);
		return o;
	}

	static JsonObject error(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("error_code", code);
		o.addProperty("error_msg", msg);
		return o;
	}

	static Reply json(JsonObject o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty())
			return;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** Runs the server alone: java stubserver.LearningServer [dataDir]. */
	public static void main(String[] args) throws IOException {
		LearningServer s = new LearningServer(new File(args.length > 0 ? args[0] : "stubs/stubserver/data"));
		System.out.println("learning server at " + s.start());
	}
}
