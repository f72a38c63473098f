// Stand-in for the messenger's dispatch servers, which can't be had here: a small working
// replacement speaking ../shared/PROTOCOL.md over HTTP (port 80) and a line socket (port 110).
// Accounts come from stubs/accounts. Run from the project's root: java stubs/DispatchServer.java [STATUS TEXT]
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.*;

/**
 * Reads accounts from stubs/accounts and serves them on a line socket and over HTTP; both paths go
 * through one synchronized handle. Socket sessions get event lines written as they happen. HTTP
 * sessions, found by cookie, keep events until a poll, which waits up to e_timeout ms for one.
 * Each event line is "type:time:network:user:" followed by URL-encoded pairs, and time is one
 * counter shared by all sessions.
 */
public class DispatchServer {

	static class Account {
		String network, user, password;
		Map<String, String> contacts = new LinkedHashMap<>(); // user -> group
		Set<String> pending = new HashSet<>(), blocked = new HashSet<>();
		Login login;
	}

	static class Login {
		Account account;
		Session session;
		String hash, status, screen, message;
	}

	static class Session {
		OutputStream out; // the socket; null over HTTP, where events wait for a poll
		List<String> events = new ArrayList<>();
		List<Login> logins = new ArrayList<>();
	}

	static class Room {
		String name;
		Account inviter;
		Set<Account> members = new LinkedHashSet<>();
	}

	static Map<String, Account> accounts = new HashMap<>(); // "NETWORK USER"
	static Map<String, Login> logins = new HashMap<>(); // hash
	static Map<String, Session> cookies = new HashMap<>();
	static Map<String, Room> rooms = new HashMap<>();
	static Random random = new Random();
	static long time;
	static String status = "0", notice;

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			status = args[0];
			notice = args[1];
		}
		for (String line : Files.readAllLines(Path.of("stubs/accounts"))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3) {
				Account a = new Account();
				a.network = f[0];
				a.user = f[1];
				a.password = f[2];
				accounts.put(f[0] + " " + f[1], a);
			}
		}
		ServerSocket socket = new ServerSocket(110), http = new ServerSocket(80);
		new Thread(() -> accept(socket, false)).start();
		accept(http, true);
	}

	static void accept(ServerSocket server, boolean http) {
		while (true) {
			try {
				Socket s = server.accept();
				new Thread(() -> {
					try (s) {
						if (http)
							serveHttp(s);
						else
							serveSocket(s);
					} catch (Exception e) {
					}
				}).start();
			} catch (IOException e) {
			}
		}
	}

	static void serveSocket(Socket s) throws Exception {
		Session session = new Session();
		session.out = s.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
		try {
			for (String line; (line = in.readLine()) != null;) {
				Map<String, String> request = new HashMap<>();
				for (String pair : line.split(";")) {
					int i = pair.indexOf('=');
					if (i > 0)
						request.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
				}
				StringBuilder answer = new StringBuilder();
				handle(session, request, null).forEach((k, v) -> answer.append(k + "=" + URLEncoder.encode(v, UTF_8) + ";"));
				write(session, answer + "\n");
			}
		} finally {
			synchronized (DispatchServer.class) {
				for (Login login : new ArrayList<>(session.logins))
					logout(login);
			}
		}
	}

	static void serveHttp(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
		Map<String, String> request = new HashMap<>();
		for (String line; (line = in.readLine()) != null && !line.isEmpty();) {
			int i = line.indexOf(':');
			if (i > 0)
				request.put(line.substring(0, i).trim().toLowerCase(), URLDecoder.decode(line.substring(i + 1).trim(), UTF_8));
			else
				System.out.println(line);
		}
		String cookie = request.get("cookie");
		StringBuilder body = new StringBuilder();
		Map<String, String> answer;
		synchronized (DispatchServer.class) {
			Session session = cookies.get(cookie);
			boolean fresh = session == null || "check".equals(request.get("e_action"));
			if (fresh)
				cookies.put(cookie = "sid=" + Long.toHexString(random.nextLong()), session = new Session());
			answer = handle(session, request, body);
			if (fresh)
				answer.put("set-cookie", cookie + "; path=/");
		}
		StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\n");
		answer.forEach((k, v) -> head.append(k + ": " + v + "\r\n"));
		OutputStream out = s.getOutputStream();
		out.write((head + "Connection: close\r\n\r\n").getBytes(ISO_8859_1));
		out.write(body.toString().getBytes(UTF_8));
	}

	static synchronized Map<String, String> handle(Session session, Map<String, String> r, StringBuilder body) throws InterruptedException {
		String action = r.getOrDefault("e_action", ""), user = r.get("e_user"), text = r.get("e_message");
		Map<String, String> answer = new LinkedHashMap<>();
		answer.put("e_result", "OK");
		Login login = logins.get(r.get("e_hash"));
		System.out.println(action + " " + (login != null ? login.account.user : user));

		if (action.equals("check")) {
			answer.put("e_server", "localhost");
			answer.put("e_port", "110");
			answer.put("e_status", status);
			if (notice != null)
				answer.put("e_error", notice);
			answer.put("e_time", "" + time);

		} else if (action.equals("poll")) {
			String since = r.getOrDefault("e_time", "");
			long after = since.isEmpty() ? 0 : Long.parseLong(since);
			long end = System.currentTimeMillis() + Long.parseLong(r.getOrDefault("e_timeout", "0"));
			session.events.removeIf(line -> Long.parseLong(line.split(":")[1]) <= after);
			for (long left; session.events.isEmpty() && (left = end - System.currentTimeMillis()) > 0;)
				DispatchServer.class.wait(left);
			session.events.forEach(body::append);

		} else if (action.equals("login")) {
			Account me = accounts.get(r.get("e_network") + " " + user);
			if (me == null || !me.password.equals(r.get("e_password")))
				return error(answer, "Wrong user or password");
			if (me.login != null)
				logout(me.login);
			login = new Login();
			login.account = me;
			login.session = session;
			login.status = r.getOrDefault("e_status", "NLN");
			login.hash = Long.toHexString(random.nextLong());
			me.login = login;
			logins.put(login.hash, login);
			session.logins.add(login);
			for (String contact : me.contacts.keySet())
				if (accounts.containsKey(me.network + " " + contact))
					presence(accounts.get(me.network + " " + contact), me);
			announce(me);
			answer.put("e_hash", login.hash);

		} else if (!action.equals("ping")) {
			if (login == null)
				return error(answer, "Unknown hash");
			Account me = login.account, other = accounts.get(me.network + " " + user);
			Room room = rooms.get(r.get("e_room"));
			if (action.endsWith("_room") || action.endsWith("_invitation")) {
				if (room == null)
					return error(answer, "Unknown room");
				if (action.equals("accept_invitation"))
					room.members.add(me);
				else if (action.equals("leave_room"))
					room.members.remove(me);
			}
			switch (action) {
			case "logout" -> logout(login);
			case "status" -> { login.status = r.get("e_status"); announce(me); }
			case "personal_message" -> { login.message = text; announce(me); }
			case "screen" -> { login.screen = r.get("e_screen"); announce(me); }
			case "add_contact" -> {
				me.contacts.put(user, r.getOrDefault("e_group", ""));
				if (other != null)
					other.pending.add(me.user);
				send(me, other, 3, "e_group", r.get("e_group"));
			}
			case "accept_contact" -> {
				if (me.pending.remove(user) && other != null && "true".equals(r.get("e_add"))) {
					me.contacts.putIfAbsent(user, "");
					presence(other, me);
					presence(me, other);
				}
			}
			case "delete_contact" -> me.contacts.remove(user);
			case "block_contact", "unblock_contact" -> {
				if (action.startsWith("block"))
					me.blocked.add(user);
				else
					me.blocked.remove(user);
				if (other != null)
					presence(me, other);
			}
			case "send_message" -> send(me, other, 1, "e_message", text);
			case "buzz" -> send(me, other, 5);
			case "leave" -> send(me, other, 6, "e_message", "left");
			case "invite_contact" -> {
				if (room == null) {
					rooms.put(r.get("e_room"), room = new Room());
					room.name = r.get("e_room");
					room.inviter = me;
					room.members.add(me);
				}
				send(me, other, 4, "e_room", room.name, "e_message", text);
			}
			case "decline_invitation" -> send(me, room.inviter, 6, "e_room", room.name, "e_message", text);
			case "accept_invitation" -> toRoom(room, me, 6, "joined");
			case "send_message_room" -> toRoom(room, me, 1, text);
			case "buzz_room" -> toRoom(room, me, 5, null);
			case "leave_room" -> toRoom(room, me, 6, "left");
			default -> error(answer, "Unknown action");
			}
		}
		return answer;
	}

	static Map<String, String> error(Map<String, String> answer, String message) {
		answer.put("e_result", "ERROR");
		answer.put("e_error", message);
		return answer;
	}

	static void logout(Login login) {
		login.account.login = null;
		logins.remove(login.hash);
		login.session.logins.remove(login);
		announce(login.account);
	}

	// Tells `to`, when online and listing `of`, the presence of `of`.
	static void presence(Account of, Account to) {
		Login login = of.login;
		boolean hidden = login == null || login.status.equals("HDN") || of.blocked.contains(to.user);
		if (to.login != null && to.contacts.containsKey(of.user))
			emit(to, 2, of, "e_status", hidden ? "FLN" : login.status, "e_screen", hidden ? null : login.screen, "e_message", hidden ? null : login.message);
	}

	static void announce(Account of) {
		for (Account to : accounts.values())
			if (to.network.equals(of.network))
				presence(of, to);
	}

	static void send(Account from, Account to, int type, String... pairs) {
		if (to != null && to.login != null && !to.blocked.contains(from.user))
			emit(to, type, from, pairs);
	}

	static void toRoom(Room room, Account from, int type, String message) {
		for (Account member : room.members)
			if (member != from)
				send(from, member, type, "e_room", room.name, "e_message", message);
	}

	static void emit(Account to, int type, Account from, String... pairs) {
		StringBuilder line = new StringBuilder(type + ":" + ++time + ":" + from.network + ":" + from.user + ":");
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				line.append(pairs[i] + "=" + URLEncoder.encode(pairs[i + 1], UTF_8) + ";");
		write(to.login.session, line + (line.charAt(line.length() - 1) == ':' ? ";\n" : "\n"));
	}

	static synchronized void write(Session session, String line) {
		if (session.out == null) {
			session.events.add(line);
			DispatchServer.class.notifyAll();
		} else
			try {
				session.out.write(line.getBytes(UTF_8));
				session.out.flush();
			} catch (IOException e) {
			}
	}
}
