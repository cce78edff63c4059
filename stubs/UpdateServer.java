/*
 * Stand-in for the update server (http://updates.example/callerloc/), which can't be had here:
 * answers GET .../callerloc/NAME with the file NAME of a folder, 404 where there is none.
 * Clients reach it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 * Run: java stubs/UpdateServer.java FOLDER PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	/** Starts serving folder on 127.0.0.1:port (0 for a free one). */
	public static HttpServer start(String folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (!path.startsWith("/callerloc/") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args[0], Integer.parseInt(args[1]));
	}
}
