// Stand-in for the book service that the app calls, for tests and runs on this machine: an HTTP
// server on 127.0.0.1 answering the app's JSON endpoints, book files and cover images.
package com.jalnovel.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BookService {

	private final HttpServer server;
	private final ExecutorService executor;
	private final BookStore store = new BookStore();
	/** The paths asked for, in order. */
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	private BookService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts a fresh service (seeded from stub/catalogue.json) on 127.0.0.1; port 0 picks a free one. */
	public static BookService start(int port) {
		try {
			return new BookService(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the book service on port " + port, e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		BookService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(service.baseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			calls.add(path);
			if (path.startsWith("/pus/cover/") || path.endsWith("/services/getCoverImage")) {
				reply(ex, 200, "image/png", png(ex.getRequestURI().toString().hashCode()));
				return;
			}
			if (path.startsWith("/pus/files/") && path.endsWith(".xml")) {
				byte[] file = store.file(path.substring(11, path.length() - 4));
				if (file == null) {
					reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(ex, 200, "text/xml; charset=UTF-8", file);
				}
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JSONObject req;
			try {
				req = body.length() == 0 ? new JSONObject() : new JSONObject(body);
			} catch (Exception e) {
				json(ex, 400, BookStore.code(400));
				return;
			}
			// query parameters (accessToken of postBook, download's GET) join the body's keys
			String query = ex.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && !req.has(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
						req.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			JSONObject answer = store.call(path, req, host == null ? baseUrl() : "http://" + host);
			if (answer == null) {
				json(ex, 404, BookStore.code(404));
			} else {
				json(ex, 200, answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
		reply(ex, status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** A solid 8x8 PNG in a colour taken from seed. */
	static byte[] png(int seed) throws IOException {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(64 + (seed & 127), 64 + ((seed >> 8) & 127), 64 + ((seed >> 16) & 127)).getRGB();
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** The V1 book file: one paragraph a line of text, joined with <-p>. */
	public static byte[] bookXml(String text) {
		StringBuilder paras = new StringBuilder();
		for (String line : text.split("\n")) {
			if (line.trim().length() > 0) {
				paras.append(paras.length() > 0 ? "<-p>" : "").append(line.trim());
			}
		}
		String cdata = paras.toString().replace("]]>", "]]]]><![CDATA[>");
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><book><edit_type>auto</edit_type><book_content><![CDATA["
				+ cdata + "]]></book_content></book>").getBytes(StandardCharsets.UTF_8);
	}
}
