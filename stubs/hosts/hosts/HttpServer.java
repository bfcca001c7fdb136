/*
 * Stand-in support: the HTTP/1.1 server under the stand-in cloud and the stand-in home gateway
 * (JDK only, loopback only). Every reply starts with "HTTP/1.1", carries Content-Length and goes
 * out in a single write, then the connection is closed, as the app's raw-socket client needs.
 */
package hosts;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers only one request per connection, then closes it with Connection: close, unlike the
 * HTTP/1.1 default of keeping a connection open for further requests.
 */
public class HttpServer {
	public interface Handler {
		Response handle(Request request) throws Exception;
	}

	public static class Request {
		public String method;
		/** the path without the query, not decoded */
		public String path;
		public Map<String, String> params = new LinkedHashMap<String, String>();
		public Map<String, String> headers = new HashMap<String, String>();
		public byte[] body = new byte[0];

		public String param(String name) {
			return params.get(name);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** thrown by a handler to answer at once, e.g. with an error */
	public static class Reply extends Exception {
		public final Response response;

		public Reply(int status, Object value) {
			super(null, null, false, false);
			this.response = Response.json(status, value);
		}
	}

	public static class Response {
		public int status;
		public String type;
		public byte[] body;
		/** the Location header of a redirect */
		public String location;

		public Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body == null ? new byte[0] : body;
		}

		public static Response json(int status, Object value) {
			return new Response(status, "application/json;charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
		}

		public static Response empty(int status) {
			return new Response(status, null, null);
		}
	}

	private final String name;
	private final int port;
	private final Handler handler;
	private ServerSocket serverSocket;
	private ExecutorService pool;
	/** the console the hosts were started on */
	private final PrintStream console = System.out;

	public HttpServer(String name, int port, Handler handler) {
		this.name = name;
		this.port = port;
		this.handler = handler;
	}

	private Thread accept;

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, name + "-http");
			t.setDaemon(true);
			return t;
		});
		accept = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					pool.execute(() -> serve(socket));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, name + "-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		// the port is free only once the accept thread has left accept(), so a restart can bind it
		try {
			if (accept != null) {
				accept.join(5000);
			}
		} catch (InterruptedException e) {
		}
		if (pool != null) {
			pool.shutdownNow();
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			Request request = read(in);
			if (request == null) {
				return;
			}
			Response response;
			try {
				response = handler.handle(request);
			} catch (Reply r) {
				response = r.response;
			} catch (Exception e) {
				console.println("[" + name + "] " + request.method + " " + request.path + " failed: " + e);
				response = Response.json(500, Json.map("errorCode", "SERVER_ERROR", "errorMsg", "服务器内部错误"));
			}
			write(socket.getOutputStream(), response);
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static Request read(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			return null;
		}
		Request request = new Request();
		// The method is upper-cased, so a request line starting "get" is served as GET, although
		// HTTP methods are case-sensitive.
		request.method = parts[0].toUpperCase();
		String target = parts[1];
		int q = target.indexOf('?');
		request.path = q < 0 ? target : target.substring(0, q);
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int e = pair.indexOf('=');
				String key = decode(e < 0 ? pair : pair.substring(0, e));
				String value = e < 0 ? "" : decode(pair.substring(e + 1));
				request.params.put(key, value);
			}
		}
		while (true) {
			String header = readLine(in);
			if (header == null || header.isEmpty()) {
				break;
			}
			int c = header.indexOf(':');
			if (c > 0) {
				request.headers.put(header.substring(0, c).trim().toLowerCase(), header.substring(c + 1).trim());
			}
		}
		// The body is read only by Content-Length; a chunked request body, which HTTP/1.1 also
		// allows, is not read here, and such a request reaches the handler with an empty body.
		String length = request.headers.get("content-length");
		if (length != null) {
			int len = Integer.parseInt(length.trim());
			byte[] body = new byte[len];
			int off = 0;
			while (off < len) {
				int n = in.read(body, off, len - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			request.body = body;
		}
		return request;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void write(OutputStream out, Response response) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
		if (response.location != null) {
			head.append("Location: ").append(response.location).append("\r\n");
		}
		if (response.type != null) {
			head.append("Content-Type: ").append(response.type).append("\r\n");
		}
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		head.append("Connection: close\r\n");
		head.append("\r\n");
		byte[] h = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[h.length + response.body.length];
		System.arraycopy(h, 0, all, 0, h.length);
		System.arraycopy(response.body, 0, all, h.length, response.body.length);
		out.write(all);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 201:
			return "Created";
		case 204:
			return "No Content";
		case 302:
			return "Found";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 403:
			return "Forbidden";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		case 409:
			return "Conflict";
		// Any status not listed above, such as 502 or 503, is sent with the reason phrase
		// "Internal Server Error" here, while HTTP gives each status its own phrase.
		default:
			return "Internal Server Error";
		}
	}
}
