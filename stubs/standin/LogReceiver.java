/*
 * Stand-in for the device-log and crash-log servers (devicelog.example, crashlogs.example): a
 * small HTTP receiver on this machine that records every request that arrives (method, path with
 * query, body) and answers 200. The hosts file in stubs/ points both names at 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogReceiver {
	/** One request as it arrived. */
	public static final class Request {
		public final String method;
		public final String host;
		public final String pathAndQuery;
		public final String body;

		Request(String method, String host, String pathAndQuery, String body) {
			this.method = method;
			this.host = host;
			this.pathAndQuery = pathAndQuery;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();

	public LogReceiver(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Host"),
					exchange.getRequestURI().toString(), body.toString(StandardCharsets.UTF_8)));
			byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public List<Request> getRequests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}
}
