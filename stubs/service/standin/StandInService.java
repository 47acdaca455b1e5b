/*
 * Stand-in for the app's web services (news-feed.example, www.catalog-service.example) and its
 * files host (www.catalog.example), which can't be had here. A small HTTP server on loopback,
 * reached as the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so that the app's URLs stay as
 * written. Every answer is built from its own data files: stubs/news.tsv, stubs/catalog.tsv and
 * the images in stubs/images.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInService {

	private static final File DATA = new File("stubs");
	private static HttpServer server;

	/** Starts the service once and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", StandInService::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), java.net.URLDecoder.decode(
							pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] body;
		try {
			if ("news-feed.example".equals(host) && path.equals("/webservices/news.aspx"))
				body = xml(news());
			else if ("www.catalog-service.example".equals(host))
				body = xml(catalog(path.toLowerCase().replace("/webservices/", ""), query));
			else
				body = file(path);
		} catch (RuntimeException e) {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static byte[] xml(String content) {
		return content == null ? null : ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + content)
				.getBytes(StandardCharsets.UTF_8);
	}

	private static List<String[]> records(String file, String kind) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, file).toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t", -1);
			if (!line.startsWith("#") && (kind == null || fields[0].equals(kind)))
				rows.add(fields);
		}
		return rows;
	}

	private static String text(String tag, String value) {
		return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + tag + ">";
	}

	/** The feed: its newest date first, then one entry a data line. */
	private static String news() throws IOException {
		List<String[]> rows = records("news.tsv", null);
		String updated = "";
		StringBuilder entries = new StringBuilder();
		for (String[] r : rows) {
			if (r[2].compareTo(updated) > 0)
				updated = r[2];
			entries.append("<entry>").append(text("title", r[0])).append(text("id", r[1]))
					.append(text("updated", r[2])).append(text("icon", r[3]))
					.append(text("summary", r[4])).append("<link href=\"").append(r[5])
					.append("\"/><source>").append(text("title", r[6])).append("</source></entry>");
		}
		return "<feed>" + text("updated", updated) + entries + "</feed>";
	}

	private static String catalog(String page, Map<String, String> query) throws IOException {
		StringBuilder out = new StringBuilder("<root>");
		if (page.equals("cat_date_maj.aspx")) {
			out.append(text("last_update", records("catalog.tsv", "last_update").get(0)[1]));
		} else if (page.equals("cat_regroupement.aspx")) {
			for (String kind : new String[] { "domain", "industry", "role", "partner" })
				for (String[] r : records("catalog.tsv", kind))
					out.append("<" + kind + " id=\"" + r[1] + "\">").append(r[2].replace("&", "&amp;"))
							.append("</" + kind + ">");
		} else if (page.equals("cat_image.aspx")) {
			for (String kind : new String[] { "domain", "industry", "role" }) {
				String tag = kind.equals("role") ? "job" : kind;
				for (String[] r : records("catalog.tsv", kind))
					out.append("<" + tag + ">").append(text("name", r[2]))
							.append("<image lastModified=\"" + r[4] + "\">" + r[3] + "</image>")
							.append("</" + tag + ">");
			}
		} else if (page.equals("cat_liste_produits.aspx")) {
			for (String[] p : records("catalog.tsv", "product"))
				if (p[2].equals(query.get("id")))
					out.append(product(p));
		} else if (page.equals("cat_recherche_produits.aspx")) {
			String keyword = query.get("search").toLowerCase();
			for (String[] p : records("catalog.tsv", "product"))
				if (p[3].toLowerCase().contains(keyword) || p[6].toLowerCase().contains(keyword))
					out.append(product(p));
		} else if (page.equals("cat_produit.aspx")) {
			String[] p = find("product", query.get("id"));
			out.append(text("url", p[5])).append(text("name", p[3])).append(text("domain", p[4]))
					.append(text("partner", find("partner", p[2])[2]))
					.append(text("description", p[6]));
			for (String id : p[7].split(","))
				out.append("<industry id=\"" + id + "\"/>");
			for (String id : p[8].split(","))
				out.append("<role id=\"" + id + "\"/>");
			for (String[] r : records("catalog.tsv", "image"))
				if (r[1].equals(p[1]))
					out.append(text("image", r[2]));
			for (String[] r : records("catalog.tsv", "file"))
				if (r[1].equals(p[1]))
					out.append("<file title=\"" + r[3] + "\">" + r[2] + "</file>");
		} else if (page.equals("cat_partenaire.aspx")) {
			String[] r = find("partner", query.get("id"));
			out.append(text("image", r[3])).append(text("description", r[4]))
					.append(text("address", r[5]));
		} else {
			return null;
		}
		return out.append("</root>").toString();
	}

	private static String[] find(String kind, String id) throws IOException {
		for (String[] r : records("catalog.tsv", kind))
			if (r[1].equals(id))
				return r;
		throw new IllegalArgumentException(kind + " " + id);
	}

	private static String product(String[] p) throws IOException {
		return "<product id=\"" + p[1] + "\">" + text("partner", find("partner", p[2])[2])
				+ text("name", p[3]) + "</product>";
	}

	/** A product file gets a body of the size its data gives; any other path an image file. */
	private static byte[] file(String path) throws IOException {
		for (String[] r : records("catalog.tsv", "file"))
			if (r[2].endsWith(path) && !r[4].isEmpty())
				return new byte[Integer.parseInt(r[4])];
		File image = new File(new File(DATA, "images"), path.substring(path.lastIndexOf('/') + 1));
		return image.isFile() ? Files.readAllBytes(image.toPath()) : null;
	}
}
