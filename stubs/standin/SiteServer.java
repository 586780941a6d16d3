/*
 * Stand-in for the site's server (stubs/): the HTTP API and the chat socket that the app talks to,
 * on this machine, working on the seed data in seed.json beside this file and on the files that
 * are uploaded to it. Sign-in: api/login?userId=N sets the .ASPXAUTH cookie for user N.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class SiteServer {

	static final int PAGE_SIZE = 10;

	static final int SESSION_PAGE_SIZE = 20;

	private static SiteServer running;

	private final File dir;

	private final File files;

	private final JsonObject seed;

	private final Map<String, Long> tokens = new HashMap<String, Long>();

	private final List<JsonObject> messages = new ArrayList<JsonObject>();

	private final Map<Long, List<PrintWriter>> online = new HashMap<Long, List<PrintWriter>>();

	SiteServer(File dir, File files) throws IOException {
		this.dir = dir;
		this.files = files;
		files.mkdirs();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(dir, "seed.json")), "UTF-8");
		seed = JsonParser.parseReader(reader).getAsJsonObject();
		reader.close();
	}

	/**
	 * Starts the server once in this process, at the address of the app's settings: HTTP on
	 * httpPort, chat on chatPort, of 127.0.0.1. A port already taken is taken as a server already
	 * running there.
	 */
	public static synchronized void start(int httpPort, int chatPort) throws IOException {
		if (running != null) {
			return;
		}
		SiteServer server = new SiteServer(new File("stubs/standin"), new File("target/standin-files"));
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
			http.createContext("/", server.new Api());
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			final ServerSocket chat = new ServerSocket();
			chat.bind(new InetSocketAddress("127.0.0.1", chatPort));
			server.acceptChat(chat);
		} catch (BindException e) {
			System.out.println("stand-in server: port taken, using the server there: " + e);
		}
		running = server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}

	// ---- HTTP ----

	class Api implements HttpHandler {

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String path = exchange.getRequestURI().getPath().substring(1);
				Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
				if (path.startsWith("img/") || path.startsWith("files/")) {
					File file = path.startsWith("img/") ? new File(dir, path) : new File(files, path.substring(6));
					if (!file.isFile() || file.getName().contains("..")) {
						send(exchange, 404, new byte[0], "text/plain");
					} else {
						send(exchange, 200, readAll(new FileInputStream(file)), "application/octet-stream");
					}
					return;
				}
				JsonElement data;
				if (path.equals("api/login")) {
					long userId = Long.parseLong(query.get("userId"));
					JsonObject user = user(userId);
					if (user == null) {
						answer(exchange, false, null);
						return;
					}
					String token = UUID.randomUUID().toString();
					synchronized (tokens) {
						tokens.put(token, userId);
					}
					exchange.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=" + token + "; Max-Age=86400; Path=/");
					data = user;
				} else if (path.equals("api/recommend")) {
					data = recommends(base);
				} else {
					Long me = signedIn(exchange);
					if (me == null) {
						answer(exchange, false, null);
						return;
					}
					if (path.equals("api/groups")) {
						data = groups(me);
					} else if (path.equals("api/activities")) {
						data = activities(Long.parseLong(query.get("userId")), Integer.parseInt(query.get("pageIndex")),
								query.get("type"), Long.parseLong(query.get("groupId")));
					} else if (path.equals("api/chat/sessions")) {
						data = session(me, Long.parseLong(query.get("toUserId")),
								Long.parseLong(query.get("lastMessageId")));
					} else if (path.equals("api/chat/upload")) {
						data = upload(exchange, base);
					} else {
						send(exchange, 404, new byte[0], "text/plain");
						return;
					}
				}
				answer(exchange, data != null, data);
			} catch (RuntimeException e) {
				send(exchange, 400, String.valueOf(e).getBytes("UTF-8"), "text/plain");
			}
		}
	}

	static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	Long signedIn(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";\\s*")) {
				if (cookie.startsWith(".ASPXAUTH=")) {
					synchronized (tokens) {
						return tokens.get(cookie.substring(10));
					}
				}
			}
		}
		return null;
	}

	void answer(HttpExchange exchange, boolean success, JsonElement data) throws IOException {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		answer.add("data", data);
		answer.addProperty("count", data != null && data.isJsonArray() ? data.getAsJsonArray().size() : 0);
		send(exchange, 200, answer.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// ---- data ----

	JsonObject user(long userId) {
		for (JsonElement user : seed.getAsJsonArray("users")) {
			if (user.getAsJsonObject().get("userId").getAsLong() == userId) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	JsonArray recommends(String base) {
		JsonArray items = new JsonArray();
		for (JsonElement element : seed.getAsJsonArray("recommends")) {
			JsonObject item = element.getAsJsonObject().deepCopy();
			item.addProperty("imageUrl", base + "img/" + item.remove("image").getAsString());
			items.add(item);
		}
		return items;
	}

	JsonArray groups(long me) {
		JsonArray items = new JsonArray();
		for (JsonElement element : seed.getAsJsonArray("groups")) {
			JsonObject group = element.getAsJsonObject();
			if (group.get("userId").getAsLong() == me) {
				JsonObject item = new JsonObject();
				item.add("categoryId", group.get("categoryId"));
				item.add("categoryName", group.get("categoryName"));
				items.add(item);
			}
		}
		return items;
	}

	boolean follows(long a, long b) {
		for (JsonElement pair : seed.getAsJsonArray("follows")) {
			if (pair.getAsJsonArray().get(0).getAsLong() == a && pair.getAsJsonArray().get(1).getAsLong() == b) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All: everyone's; Mine: the user's own; Each: of users who follow each other with the user;
	 * a groupId narrows to that group's members. Newest first, in pages.
	 */
	JsonArray activities(long userId, int pageIndex, String type, long groupId) {
		Set<Long> members = null;
		if (groupId > 0) {
			members = new HashSet<Long>();
			for (JsonElement element : seed.getAsJsonArray("groups")) {
				if (element.getAsJsonObject().get("categoryId").getAsLong() == groupId) {
					for (JsonElement member : element.getAsJsonObject().getAsJsonArray("members")) {
						members.add(member.getAsLong());
					}
				}
			}
		}
		List<JsonObject> chosen = new ArrayList<JsonObject>();
		for (JsonElement element : seed.getAsJsonArray("activities")) {
			JsonObject activity = element.getAsJsonObject();
			long author = activity.get("userId").getAsLong();
			boolean wanted = "Mine".equals(type) ? author == userId
					: "Each".equals(type) ? follows(userId, author) && follows(author, userId) : true;
			if (wanted && (members == null || members.contains(author))) {
				JsonObject item = activity.deepCopy();
				item.add("nickName", user(author).get("nickName"));
				chosen.add(item);
			}
		}
		Collections.reverse(chosen);
		JsonArray page = new JsonArray();
		for (int i = (pageIndex - 1) * PAGE_SIZE; i >= 0 && i < chosen.size() && i < pageIndex * PAGE_SIZE; i++) {
			page.add(chosen.get(i));
		}
		return page;
	}

	/**
	 * The messages between the two users before lastMessageId (0: the newest), oldest first.
	 */
	JsonArray session(long me, long other, long lastMessageId) {
		List<JsonObject> chosen = new ArrayList<JsonObject>();
		synchronized (messages) {
			for (JsonObject message : messages) {
				long from = message.get("senderUserId").getAsLong();
				long to = message.get("receiverUserId").getAsLong();
				boolean between = (from == me && to == other) || (from == other && to == me);
				if (between && (lastMessageId == 0 || message.get("messageId").getAsLong() < lastMessageId)) {
					chosen.add(message);
				}
			}
		}
		JsonArray page = new JsonArray();
		for (JsonObject message : chosen.subList(Math.max(0, chosen.size() - SESSION_PAGE_SIZE), chosen.size())) {
			page.add(message);
		}
		return page;
	}

	/**
	 * multipart/form-data with the fields type, toUserId and file: the file is stored and its
	 * address answered.
	 */
	JsonArray upload(HttpExchange exchange, String base) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		byte[] body = readAll(exchange.getRequestBody());
		String text = new String(body, "ISO-8859-1");
		JsonArray attachments = new JsonArray();
		for (int start = text.indexOf(boundary); start >= 0;) {
			int next = text.indexOf(boundary, start + boundary.length());
			if (next < 0) {
				break;
			}
			String part = text.substring(start + boundary.length() + 2, next - 2);
			int split = part.indexOf("\r\n\r\n");
			String headers = part.substring(0, split);
			int name = headers.indexOf("filename=\"");
			if (name >= 0) {
				String fileName = headers.substring(name + 10, headers.indexOf('"', name + 10));
				int dot = fileName.lastIndexOf('.');
				String stored = UUID.randomUUID() + (dot >= 0 ? fileName.substring(dot) : "");
				FileOutputStream out = new FileOutputStream(new File(files, stored));
				out.write(part.substring(split + 4).getBytes("ISO-8859-1"));
				out.close();
				JsonObject attachment = new JsonObject();
				attachment.addProperty("attachmentPath", base + "files/" + stored);
				attachments.add(attachment);
			}
			start = next;
		}
		return attachments.size() == 0 ? null : attachments;
	}

	// ---- chat ----

	void acceptChat(final ServerSocket chat) {
		Thread acceptor = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = chat.accept();
						new Thread(new Runnable() {

							@Override
							public void run() {
								serve(client);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * One JSON object a line: {op: login, userId}, {op: send, type, from, to, content}, {op: logout}.
	 * A sent message is stored and goes to the receiver and the sender.
	 */
	void serve(Socket client) {
		Long userId = null;
		PrintWriter writer = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			writer = new PrintWriter(new java.io.OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
			String line;
			while ((line = reader.readLine()) != null) {
				JsonObject command = JsonParser.parseString(line).getAsJsonObject();
				String op = command.get("op").getAsString();
				if (op.equals("login")) {
					userId = command.get("userId").getAsLong();
					synchronized (online) {
						if (!online.containsKey(userId)) {
							online.put(userId, new ArrayList<PrintWriter>());
						}
						online.get(userId).add(writer);
					}
				} else if (op.equals("send") && userId != null) {
					JsonObject message = new JsonObject();
					long to = command.get("to").getAsLong();
					synchronized (messages) {
						message.addProperty("messageId", messages.size() + 1);
						message.addProperty("senderUserId", userId);
						message.addProperty("receiverUserId", to);
						message.add("messageType", command.get("type"));
						message.add("body", command.get("content"));
						message.addProperty("dateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
						messages.add(message);
					}
					deliver(to, message);
					if (to != userId) {
						deliver(userId, message);
					}
				} else if (op.equals("logout")) {
					break;
				}
			}
		} catch (IOException e) {
			System.out.println("stand-in chat: " + e);
		} finally {
			if (userId != null) {
				synchronized (online) {
					online.get(userId).remove(writer);
				}
			}
			try {
				client.close();
			} catch (IOException e) {
				System.out.println("stand-in chat: " + e);
			}
		}
	}

	void deliver(long userId, JsonObject message) {
		synchronized (online) {
			if (online.containsKey(userId)) {
				for (PrintWriter writer : online.get(userId)) {
					writer.println(message);
				}
			}
		}
	}}
