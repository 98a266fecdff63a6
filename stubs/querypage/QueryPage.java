/*
 * Stand-in for the city's violation query page (an ASP.NET form), which can't be reached here.
 * GET answers the form with fresh __VIEWSTATE and __EVENTVALIDATION tokens; POST checks that they
 * are a pair it issued and answers the vehicle's violations from violations.tsv beside this file.
 * Pages are in gb2312, gzipped when the request accepts gzip.
 * Start it from the project root: java stubs/querypage/QueryPage.java 8080
 */
package querypage;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class QueryPage {
	
	// Tab-separated: type, plate, engine number, then time, place, act, fine, status of each violation
	private static final Path DATA = Path.of("stubs", "querypage", "violations.tsv");
	
	// __VIEWSTATE -> __EVENTVALIDATION, as issued with each page
	private static final Map<String, String> issued = new ConcurrentHashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();
	private static final Charset GB2312 = Charset.forName("GB2312");
	
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Query page on http://localhost:" + args[0] + "/wzcx/");
	}
	
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wzcx/", QueryPage::handle);
		server.start();
		return server;
	}
	
	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String html;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = readForm(exchange);
			String eventValidation = form.get("__EVENTVALIDATION");
			if (eventValidation == null || !eventValidation.equals(issued.get(form.getOrDefault("__VIEWSTATE", "")))) {
				status = 500;
				html = "<html><body>Invalid postback or callback argument.</body></html>";
			} else {
				html = page(query(form));
			}
		} else {
			html = page("");
		}
		byte[] body = html.getBytes(GB2312);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=gb2312");
		String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
	
	// Decodes the form body in the charset that the request's Content-Type names
	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		Charset charset = at == -1 ? UTF_8 : Charset.forName(type.substring(at + "charset=".length()).split(";")[0].trim());
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], charset), kv.length < 2 ? "" : URLDecoder.decode(kv[1], charset));
		}
		return form;
	}
	
	// The vehicle's violations from begindate to enddate, both days included, newest first
	private static String query(Map<String, String> form) throws IOException {
		String chexing = form.getOrDefault("ctl00$MainContent$chexing", "");
		String keywords = form.getOrDefault("ctl00$MainContent$keywords", "");
		String begindate = form.getOrDefault("ctl00$MainContent$begindate", "");
		String enddate = form.getOrDefault("ctl00$MainContent$enddate", "");
		String fdjh = form.getOrDefault("ctl00$MainContent$fdjh", "");
		boolean found = false;
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(DATA, UTF_8)) {
			String[] v = line.split("\t");
			if (v.length < 3 || !v[0].equals(chexing) || !v[1].equals(keywords) || fdjh.isEmpty() || !v[2].endsWith(fdjh)) {
				continue;
			}
			found = true;
			String day = v.length == 8 ? v[3].substring(0, 10) : null;
			if (day != null && day.compareTo(begindate) >= 0 && day.compareTo(enddate) <= 0) {
				rows.add(v);
			}
		}
		if (!found) {
			return "<p>未查到该车辆，请核对号牌种类、号牌号码和发动机号。</p>";
		}
		rows.sort((a, b) -> b[3].compareTo(a[3]));
		StringBuilder table = new StringBuilder("<table>");
		for (int i = 0; i < rows.size(); i++) {
			String[] v = rows.get(i);
			table.append("<tr><td class=\"first_td bg1\">").append(v[1]).append("</td><td class=\"bg2\">").append(i + 1)
				.append("</td><td class=\"bg1\">").append(v[3]).append("</td><td class=\"bg2\">").append(v[4])
				.append("</td><td class=\"bg1\">").append(v[5]).append("<font color=\"blue\">(罚款:").append(v[6])
				.append(")</font></td><td class=\"end_td bg2\"><font color=red>").append(v[7]).append("</font></td></tr>");
		}
		return table.append("</table>").toString();
	}
	
	// The page with its form and fresh tokens, and the result below it
	private static String page(String result) {
		String viewState = token();
		String eventValidation = token();
		issued.put(viewState, eventValidation);
		return "<html><head><meta charset=\"gb2312\"><title>违章查询</title></head><body><form method=\"post\" action=\"./\" id=\"form1\">"
			+ "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + viewState + "\" />"
			+ "<input type=\"hidden\" name=\"__EVENTVALIDATION\" id=\"__EVENTVALIDATION\" value=\"" + eventValidation + "\" />"
			+ "号牌种类 <select name=\"ctl00$MainContent$chexing\"><option value=\"02\">小型汽车</option><option value=\"01\">大型汽车</option></select>"
			+ " 号牌号码 <input type=\"text\" name=\"ctl00$MainContent$keywords\" />"
			+ " 起始日期 <input type=\"text\" name=\"ctl00$MainContent$begindate\" />"
			+ " 截止日期 <input type=\"text\" name=\"ctl00$MainContent$enddate\" />"
			+ " 发动机号后几位 <input type=\"text\" name=\"ctl00$MainContent$fdjh\" />"
			+ " <input type=\"image\" name=\"ctl00$MainContent$ImageButton1\" src=\"search.gif\" />"
			+ "</form>" + result + "</body></html>";
	}
	
	private static String token() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return Base64.getEncoder().encodeToString(bytes);
	}
}
