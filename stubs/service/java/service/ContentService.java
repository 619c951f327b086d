// Stand-in for the content service at www.service.example, which can't be had: serves the files of
// stubs/service/data on 127.0.0.1 port 80. The hosts file beside it points the app's host here.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;

public class ContentService {

	private static final File DATA = new File("stubs/service/data");

	/** Starts the service; returns quietly when another copy in this JVM already serves the port. */
	public static synchronized void start() throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", ContentService::answer);
		server.start();
	}

	// GET /flexi-profiles/rest/search.json?appid=…&link=… gives data/<link>.json, other paths the file under that path
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(DATA, path);
		String type = URLConnection.guessContentTypeFromName(path);
		if (path.equals("/flexi-profiles/rest/search.json")) {
			file = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String parameter : query == null ? new String[0] : query.split("&")) {
				if (parameter.startsWith("link=")) {
					file = new File(DATA, URLDecoder.decode(parameter.substring(5), "UTF-8") + ".json");
				}
			}
			type = "application/json; charset=UTF-8";
		}
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		byte[] body = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
