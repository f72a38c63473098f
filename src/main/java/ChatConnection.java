/*
 * Runs one background thread that talks to a chat dispatch server over HTTP or a raw socket.
 * Callers build request tables through the send methods, which enqueue them in outgoing. The
 * thread drains that queue and sends each table either as URL-encoded HTTP request headers or as
 * one line of key=value; pairs. Over HTTP it also sends a poll request when the queue stays idle
 * for a growing timeout. Each sent table is appended to sent, and handleResponse pairs the oldest
 * one with an incoming header table to raise login and server-check callbacks and to keep the
 * cookie and time. Before the loop starts, a check request learns the server and port to use, and
 * parseEmfMessage turns colon-separated event lines into onEvent calls.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public class ChatConnection implements Runnable {

	public static String userAgent; // String: "User-Agent" HTTP header.	
	private int transport;     // Transport type (1 = HTTP, 2 = socket)
	private String time;       // String: HTTP-provided date/time.
	private String server;     // String: Dispatch Socket server host name.
	private String port;       // String: Dispatch Socket server port;
	/**
	 * Milliseconds the HTTP loop waits on an empty queue before polling; any non-poll request and
	 * each parsed event reset it to 2000, and each idle wait raises it by 5000 until it passes
	 * 40000.
	 */
	private int pollTimeout;   // Integer: HTTP poll timeout.

	public UiCallback listener;          // Receives connection events.
	private String cookie;               // String: HTTP cookie.
	/**
	 * While this holds anything, pollRequest sends no poll; takeQueued removes entries from the
	 * front.
	 */
	public Vector queued = new Vector();    // Vector<String>: Responses.

	// Handler for received messages.
	private SocketReader reader;
	
	// Dispatcher Socket server output stream.
	private OutputStream out;

	// Connection.
	private Connection connection;
	/**
	 * Set by shutdown or by a failed server check; once true, enqueue rejects new requests and the
	 * run loop exits after outgoing empties.
	 */
	private boolean closed = false;
	/**
	 * FIFO of request tables waiting to be sent; it is also the monitor that enqueue and shutdown
	 * notify to wake the run loop.
	 */
	private Vector outgoing = new Vector();
	/**
	 * Requests already sent, oldest first; handleResponse removes the head for each response, so
	 * responses must arrive in send order.
	 */
	public Vector sent = new Vector();
	/**
	 * Set at the very end of run, after the connection is closed.
	 */
	public volatile boolean finished;
	
	/**
	 * Holds e_update from the last successful check response, or null if the response had none.
	 */
	public String update;
	
	/**
	 * Appended as a cnt query parameter and incremented for each HTTP request, so consecutive URLs
	 * differ.
	 */
	private static int requestCounter = 0;

	/**
	 * Each row holds a protocol code, a display label and icon markup; sendLogin and sendStatus
	 * send column 0 of the row at the given index, so that index must be 0 to 7.
	 */
	public static String[][] statusTable = {
		{"NLN", "Online", "`istatus_normal` "},
		{"AWY", "Away", "`istatus_away` "},
		{"BSY", "Busy", "`istatus_busy` "},
		{"BRB", "Be right back", "`istatus_away` "},
		{"PHN", "On the phone", "`istatus_away` "},
		{"LUN", "Out to lunch", "`istatus_away` "},
		{"HDN", "Invisible", "`istatus_invisible` "},
		{"FLN", "Offline", "`istatus_offline` "} };

	/**
	 * Fields are set before the thread starts because run reads transport and listener right after
	 * its first sleep.
	 */
	public ChatConnection(int transport, UiCallback listener) {

		this.transport = transport;
		time = "";
		this.listener = listener;
		new Thread(this).start();
	}

	/**
	 * Sends one request as an HTTP GET whose fields travel as URL-encoded request headers, then
	 * blocks this thread until the response body has been read.
	 */
	private void postHttp(Hashtable request, String url) {

		if (request != null) {
			if (!request.get("e_action").equals("poll"))
				pollTimeout = 2 * 1000; // Reset the poll interval when a command other than poll is sent.
		}

		Hashtable msg = new Hashtable();
		HttpConnection httpConnection = null;
		listener.onRequestStart();
		// Recorded before sending so that handleResponse, called below with the response headers,
		// can pair it with the reply.
		sent.addElement(request);
		
		try {
			
			// For example, the first request goes to url?cnt=0 and the next to url?cnt=1.
			httpConnection = (HttpConnection) Connector.open(url + "?cnt=" + requestCounter++);
			httpConnection.setRequestMethod(HttpConnection.GET);
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			// time starts as the empty string, so e_time is sent even before the server has
			// supplied a time.
			if (time != null)
				request.put("e_time", time);

			// Only the name=value part kept by handleResponse is echoed back.
			if (cookie != null)
				request.put("Cookie", cookie);

			for (Enumeration enumeration = request.keys(); enumeration.hasMoreElements();) {

				String key = (String) enumeration.nextElement();
				String value = (String) request.get(key);
				httpConnection.setRequestProperty(key, urlEncode(value));
			}

			String key;
			int j = 0;

			// getHeaderFieldKey returns null past the last header, which ends the copy; keys are
			// stored as the connection reports them.
			while ((key = httpConnection.getHeaderFieldKey(j)) != null) {

				String value = httpConnection.getHeaderField(j);
				msg.put(key, value);
				j++;
			}

			// The header table is the response used for login and check; the body is handed to
			// SocketReader.
			handleResponse(msg);
			// The reader consumes the body while this thread sleeps in 100 ms steps until its done
			// flag is set, so the next queued request is not sent before this body is read.
			SocketReader socketReader = new SocketReader(httpConnection.openInputStream(), this);

			// Wait for response to close.
			while (!socketReader.done)
			Thread.sleep(100);

		} catch (Exception exception) {

			// Exceptions after shutdown come from closed streams and are ignored; otherwise the UI
			// is told and pending requests are dropped.
			if (!closed) {
				listener.onConnectionError();
				shutdown(true);
			}
		}

		// Reached on both the success and failure paths; close errors are swallowed.
		if (httpConnection != null)
			try { httpConnection.close(); } catch (Exception exception) { }
	}

	/**
	 * Writes the request as one line of key=value; pairs with URL-encoded values, in hashtable
	 * order. A ping sent before any server time becomes e_action=ping;e_time=; in some order,
	 * followed by a newline. Unlike postHttp, it does not wait for an answer.
	 */
	private void sendSocket(Hashtable request) {
		
		listener.onRequestStart();
		sent.addElement(request);
		
		try {
		
			if (time != null)
				request.put("e_time", time);

			if (cookie != null)
				request.put("Cookie", cookie);

			for (Enumeration enumeration = request.keys(); enumeration.hasMoreElements();) {
							
				String key = (String) enumeration.nextElement();
				String value = (String) request.get(key);
				
				out.write((key + "=" + urlEncode(value) + ";").getBytes());
			}

			// The newline ends the request, and flush pushes it out at once.
			out.write("\n".getBytes());
			out.flush();
		
		} catch (Exception exception) {
			
			if (!closed) {
				listener.onConnectionError();
				shutdown(true);
			}
		}
	}
	
	/**
	 * Pairs a response table with the oldest sent request and reacts according to that request's
	 * e_action. An empty sent makes elementAt throw.
	 */
	public final void handleResponse(Hashtable response) {

		Hashtable request = (Hashtable) sent.elementAt(0);
		sent.removeElementAt(0);

		if (request.get("e_action").equals("login")) {
			
			// Success needs e_result OK and no e_error; a missing e_result throws on equals.
			if (response.get("e_result").equals("OK") && response.get("e_error") == null)
				listener.onLoginSuccess((String) request.get("e_network"), (String) response.get("e_hash"));
			else
				listener.onLoginFailed((String) request.get("e_network"));

		} else if (request.get("e_action").equals("check")) {
			
			// Stored before the result check. run waits for server to become non-null, so even a
			// non-OK check response ends that wait if it carries e_server.
			server = (String) response.get("e_server");
			port = (String) response.get("e_port");

			if (response.get("e_result").equals("OK")) {

				String status = (String) response.get("e_status");
				String error = (String) response.get("e_error");

				update = (String) response.get("e_update");

				// Status 1 shows an optional message with flag false and status 2 shows it with
				// flag true; other values show nothing.
				if (status.equals("1")) {
					if (error != null)
					listener.showServerMessage(error, false);
					
				} else if(status.equals("2"))
					listener.showServerMessage(error, true);
			}
		}

		String setCookie = (String) response.get("set-cookie");
		if (setCookie != null) {
			// Keeps only the part before the first ';', so sid=abc; path=/ becomes sid=abc, which
			// postHttp and sendSocket send back as Cookie.
			int k = setCookie.indexOf(";");
			if (k >= 0)
				setCookie = setCookie.substring(0, k);
			cookie = setCookie;
		}

		String serverTime = (String) response.get("e_time");
		// The comparison is by reference, so this takes effect only while time still holds the
		// literal set in the constructor; after that, time changes only in parseEmfMessage.
		if (serverTime != null && time == "")
			time = serverTime;
	}

	/**
	 * Body of the communication thread: it discovers the server, opens the socket for transport 2,
	 * then serves the outgoing queue until closed is set and the queue is empty.
	 */
	public final void run() {

		boolean error = false;
		String socketUrl = "";
		String httpUrl = "";

		try {

			Thread.sleep(300);

			Hashtable hashtable = new Hashtable();
			hashtable.put("e_action", "check");
			hashtable.put("e_version", "J2ME2");
			hashtable.put("e_build", AppMIDlet.instance.getAppProperty("MIDlet-Version"));
			hashtable.put("e_device", userAgent);
			hashtable.put("e_network", "MSN");

			if (transport == 1) {
			
				postHttp(hashtable, "http://h-connector.messenger.example/dispatch");
				
			} else {

				connection = Connector.open("socket://s-connector.messenger.example:110");
				reader = new SocketReader(((StreamConnection)connection).openInputStream(), this);
				out = ((StreamConnection)connection).openOutputStream();
				sendSocket(hashtable);
				
				int timeout = 0;
				
				// Over a socket the reply comes asynchronously, so this loop sleeps in 500 ms
				// steps until handleResponse sets server, and gives up after 40 waits (20000 ms).
				while (server == null && !closed) {
					
					Thread.sleep(500);
					timeout += 500;
					
					if (timeout >= 20000) {
						error = true;
						throw new Exception("Socket timeout");
					}
				}
				
				// The discovery socket is closed before the login server is opened.
				closeConnection();
				Thread.sleep(300);
			}

			// Both URLs are built for either transport and the listener is told the one in use; if
			// no server was learned, both contain null.
			socketUrl = "socket://" + server + ":" + port;
			httpUrl = "http://" + server + "/dispatch";
			listener.log("Must login to " + (transport == 2 ? socketUrl : httpUrl));

			Thread.sleep(300);

			// Only the socket transport keeps a long-lived connection; HTTP opens one connection
			// per request in postHttp.
			if (transport == 2 && !closed) {
				connection = Connector.open(socketUrl);
				reader = new SocketReader(((StreamConnection)connection).openInputStream(), this);
				out = ((StreamConnection)connection).openOutputStream();
				
			} 
						
						
		} catch (Exception exception) {
			
			// On the socket transport any setup failure is reported as a lost connection after the
			// loop; on HTTP only the log entry is written. Setting closed makes the loop below end
			// unless requests were already queued.
			if (transport == 2)
				error = true;
			
			listener.log("Error retrieving which server to use: " + exception.getMessage());
			closed = true;
		}

		// poll is set after an idle HTTP wait, so the next pass enqueues a poll outside the lock.
		boolean poll = false;
		Hashtable request = null;

		/*
		 * Send queued requests; over HTTP, poll whenever the queue stays idle.
		 */
		while (!closed || outgoing.size() > 0) {
			
			if (poll) {
				pollRequest();
				poll = false;
			}
			
			// Only the dequeue and the waits hold the lock; sending happens outside it, so enqueue
			// calls from other threads are not blocked by network I/O.
			synchronized (outgoing) {
				
				if (outgoing.size() > 0) {

					request = (Hashtable) outgoing.elementAt(0);
					outgoing.removeElementAt(0);
					
				 } else if (transport == 1) {
					 
					try {	
						
						// Wakes early when enqueue or shutdown notifies, and a poll is scheduled
						// either way. Starting from 2000, the timeout goes 7000, 12000, up to
						// 37000, then 42000, where it stops growing.
						outgoing.wait(pollTimeout); // Sleep, waiting for notify().
						
						// Increase the timeout.
						if (pollTimeout < 40000)
							pollTimeout += 5 * 1000;
						
					} catch (InterruptedException e) { }
					
					poll = true;
					
				} else {

					// The socket transport has nothing to poll, so it sleeps until notified.
					try { outgoing.wait(); // Sleep, waiting for notify().
					} catch (InterruptedException e) { }
				}
			}

			// request is cleared after sending, so a pass that only waited sends nothing.
			if (request != null) {

				if (transport == 1)
					postHttp(request, httpUrl);

				else
					sendSocket(request);
				
				request = null;
			}
		}

		// Reached only when closed is set and the queue is empty, so after shutdown(false) the
		// queued requests are still sent first.
		closeConnection();
		
		finished = true;
		listener.log("*** Communication thread closed.");
		
		if (error) // Tell UI that the thread died.
			listener.onConnectionLost();
	}

	/**
	 * Matches either a protocol code or a display label, so BSY or Busy both give 2; anything
	 * unmatched falls back to 1, the Away row.
	 */
	public static final int statusIndex(String status) {
		
		for (int i = 0; i < statusTable.length; i++) {
			if (statusTable[i][0].equals(status) || statusTable[i][1].equals(status))
				return i;
		}
		
		return 1;
	}

	/**
	 * Does nothing over HTTP.
	 */
	public final void sendPing() {

		if (transport == 2) {
			Hashtable request = new Hashtable();
			request.put("e_action", "ping");
			enqueue(request);
		}
	}

	/**
	 * status is a statusTable row index. handleResponse matches the reply and reports success with
	 * the e_hash that later requests carry.
	 */
	public final void sendLogin(String email, String password, String network, int status) {
		
		Hashtable request = new Hashtable();
		request.put("e_action", "login");
		request.put("e_user", email);
		request.put("e_password", password);
		request.put("e_version", network + "_" + "J2ME2");
		request.put("e_status", statusTable[status][0]);
		request.put("user-agent", userAgent);
		request.put("e_network", network);
		
		enqueue(request);
		listener.log("Login on " + network);
	}

	/**
	 * Nothing is sent for an account that is not marked logged in.
	 */
	public final void sendLogout(Account account) {
		
		if (account.loggedIn) {
			Hashtable request = new Hashtable();
			request.put("e_action", "logout");
			request.put("e_hash", account.hash);
			request.put("e_network", account.network);
			enqueue(request);
		}
	}

	/**
	 * Null or empty text is dropped without sending.
	 */
	public final void sendScreen(Account account, String text) {
		
		if (text != null && text.length() > 0) {
			Hashtable request = new Hashtable();
			request.put("e_action", "screen");
			request.put("e_screen", text);
			request.put("e_hash", account.hash);
			request.put("e_network", account.network);
			enqueue(request);
		}
	}

	public final void sendPersonalMessage(Account account, String message) {
		
		if (message != null && message.length() > 0) {
			Hashtable hashtable = new Hashtable();
			hashtable.put("e_action", "personal_message");
			hashtable.put("e_message", message);
			hashtable.put("e_hash", account.hash);
			hashtable.put("e_network", account.network);
			enqueue(hashtable);
		}
	}

	/**
	 * Uses the fixed network value MASTER together with the given hash.
	 */
	public final void sendStatus(String hash, int status) {
		
		Hashtable request = new Hashtable();
		request.put("e_action", "status");
		request.put("e_status", statusTable[status][0]);
		request.put("e_network", "MASTER");
		request.put("e_hash", hash);
		enqueue(request);
	}
	
	public final void sendInvite(Account account, String room, String contact, String message) {
		
		Hashtable request = new Hashtable();
		request.put("e_action", "invite_contact");
		request.put("e_user", contact);
		request.put("e_room", room);
		request.put("e_message", message);
		request.put("e_hash", account.hash);
		request.put("e_network", account.network);
		enqueue(request);
	}
	
	public final void sendAddContact(Account account, String contact, String group) {
		
		Hashtable request = new Hashtable();
		request.put("e_action", "add_contact");
		request.put("e_user", contact);
		request.put("e_group", group);
		request.put("e_hash", account.hash);
		request.put("e_network", account.network);
		enqueue(request);
	}
	
	public final void sendDeleteContact(Contact contact) {

		Hashtable request = new Hashtable();
		request.put("e_action", "delete_contact");
		request.put("e_user", contact.user);
		request.put("e_network", contact.account.network);
		request.put("e_hash", contact.account.hash);
		enqueue(request);
	}
	
	public final void sendAcceptContact(Account account, String email, boolean authorize) {

		Hashtable request = new Hashtable();
		request.put("e_action", "accept_contact");
		request.put("e_user", email);
		request.put("e_add", authorize ? "true" : "false");
		request.put("e_block", "false");
		request.put("e_network", account.network);
		request.put("e_hash", account.hash);
		enqueue(request);
	}
	
	/**
	 * The action follows the contact's current blocked flag, so that flag must already hold the
	 * state being requested.
	 */
	public final void sendBlockContact(Contact contact) {

		Hashtable request = new Hashtable();
		request.put("e_action", contact.blocked ? "block_contact" : "unblock_contact");
		request.put("e_user", contact.user);
		request.put("e_network", contact.account.network);
		request.put("e_hash", contact.account.hash);
		enqueue(request);
	}
		
	/**
	 * A target with a room addresses the room; otherwise the request goes to the single user.
	 */
	public final void sendBuzz(ChatTarget target) {

		Hashtable request = new Hashtable();
		
		if (target.room != null) {
			request.put("e_action", "buzz_room");
			request.put("e_room", target.room);
		} else {
			request.put("e_action", "buzz");
			request.put("e_user", target.user);			
		}
		request.put("e_network", target.account.network);
		request.put("e_hash", target.account.hash);
		enqueue(request);
	}
	
	/**
	 * Makes the same room-or-user choice as sendBuzz.
	 */
	public final void sendRoomMessage(ChatTarget target, String message) {

		Hashtable request = new Hashtable();
		if (target.room != null) {
			request.put("e_action", "send_message_room");
			request.put("e_room", target.room);
			
		} else {
			request.put("e_action", "send_message");
			request.put("e_user", target.user);
		}
		request.put("e_message", message);
		request.put("e_network", target.account.network);
		request.put("e_hash", target.account.hash);
		enqueue(request);
	}
	
	public final void sendLeave(ChatTarget target) {

		Hashtable request = new Hashtable();
		
		if (target.room != null) {
			request.put("e_action", "leave_room");
			request.put("e_room", target.room);
			
		} else {
			request.put("e_action", "leave");
			request.put("e_user", target.user);
		}
		request.put("e_network", target.account.network);
		request.put("e_hash", target.account.hash);
		enqueue(request);
	}
	
	public final void sendAcceptInvitation(Account account, String session) {

		Hashtable request = new Hashtable();
		request.put("e_room", session);
		request.put("e_action", "accept_invitation");
		request.put("e_network", account.network);
		request.put("e_hash", account.hash);
		enqueue(request);
	}
	
	public final void sendDeclineInvitation(Account account, String session) {

		Hashtable request = new Hashtable();
		request.put("e_room", session);
		request.put("e_action", "decline_invitation");
		request.put("e_network", account.network);
		request.put("e_hash", account.hash);
		request.put("e_message", "Declined.");
		enqueue(request);
	}
	
	/**
	 * While responses wait in queued, no poll is sent and the interval drops back to 2000 ms so
	 * the next check comes soon.
	 */
	public final void pollRequest() {

		if (!queued.isEmpty()) {
			pollTimeout = 2 * 1000;
			return;
		}
		
		Hashtable request = new Hashtable();
		request.put("e_action", "poll");
		request.put("e_format", "EMF");
		request.put("e_timeout", "5000");
		enqueue(request);
	}

	/**
	 * Returns and removes the oldest queued response, or returns null when there is none.
	 */
	public final String takeQueued() {

		String s = null;
		if (!queued.isEmpty()) {
			s = (String) queued.firstElement();
			queued.removeElementAt(0);
		}
		
		return s;
	}

	/**
	 * Parses one event line of five colon-separated fields: event number, server time, two
	 * strings, and a key=value; payload whose values are URL-decoded. Lines without exactly four
	 * colons are ignored, so the payload cannot contain a colon. Parse errors are logged, not
	 * thrown.
	 */
	public final void parseEmfMessage(String message) {
		
		if (message == null)
			return;
		
		// Reported for every non-null line, even one that is rejected afterwards.
		listener.onDataReceived();

		int i = 0;
		int colons = 0;

		try {

			for (i = 0; i < message.length(); i++)
				if (message.charAt(i) == ':')
					colons++;

			if (colons != 4)
				return;

			String[] s = new String[5];
			
			int j = 0;
			for (i = 0; i < 5; i++) {
				int k = message.indexOf(':', j);
				// The last field has no trailing colon, and ending at length-1 drops the final
				// character: 7:100:u:r:k=v followed by a newline yields k=v.
				if (k < 0)
					k = message.length()-1;
				s[i] = j < k ? message.substring(j, k) : "";
				j = k + 1;
			}

			Hashtable hashtable = new Hashtable();
			// Splits the payload on ';', with '=' separating key from value, so k=v gives key k
			// and value v. The loop stops once fewer than three characters remain, so in k=v;a=
			// the trailing a= is skipped. A pair with no '=' after it makes substring throw, and
			// the catch logs it.
			for (i = 0; i < s[4].length()-2;) {
				int k = s[4].indexOf(';', i);
				if (k < 0)
					k = s[4].length();
				int l = s[4].indexOf('=', i);
				hashtable.put(s[4].substring(i, l), urlDecode(l < k ? s[4].substring(l + 1, k) : ""));
				i = k + 1;
			}

			// The event's time becomes e_time on later requests, and the poll interval resets.
			time = s[1];
			pollTimeout = 2 * 1000;
			
			listener.onEvent(Integer.parseInt(s[0]), s[2], s[3], hashtable);

		} catch (Exception e) {
			
			listener.log("Error parsing emf: " + message + " " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Appends under the outgoing lock and wakes the run loop; once closed is set it queues nothing
	 * and returns false.
	 */
	public final boolean enqueue(Hashtable hashtable) {
		
		synchronized (outgoing) {
			if (!closed) {
				outgoing.addElement(hashtable);
				outgoing.notify();
				return true;
			}
		}
		
		return false;
	}

	/**
	 * now=true discards unsent requests, while false lets the loop drain them first; either way,
	 * no new request is accepted afterwards.
	 */
	public final void shutdown(boolean now) {
		
		synchronized (outgoing) {
			
			if (now)
				outgoing.removeAllElements();
			
			closed = true;
			outgoing.notify();
		}
	}

	/**
	 * Each close has its own try, so a null or failing part does not stop the others; a field is
	 * cleared only after its close succeeds.
	 */
	private void closeConnection() {
		
		try { reader.in.close(); reader = null; } catch (Exception exception) { }
		try { out.close(); out = null; } catch (Exception exception1) { }
		try {
			connection.close();
			connection = null;
		} catch (Exception exception2) { }
	}

	/**
	 * Reverses urlEncode: %XX escapes and '+' become raw bytes, which are then reassembled from
	 * UTF-8 into chars. A '%' with fewer than two characters after it makes charAt throw.
	 */
	final String urlDecode(String s) {
		
		StringBuffer result = new StringBuffer();
		int length = s.length();
		int needed = -1;
		int code = 0;

		for (int i = 0; i < length; i++) {
			
			char c = s.charAt(i);
			
			// Decode %XX encoded octets.
			if (c == '%') {
				
				i++;
				char c1 = s.charAt(i);
				
				// Turns a digit or letter into its 4-bit value; the mask keeps the result in 0 to
				// 15.
				int j = Character.isDigit(c1) ? c1 - '0' : (10 + Character.toLowerCase(c1)) - 'a';
				j &= 0xf;
				j <<= 4;
				i++;
				c1 = s.charAt(i);
				
				j |= ((Character.isDigit(c1)) ? c1 - '0' : (10 + Character.toLowerCase(c1)) - 'a') & 0xf;
				j &= 0xff;
				c = (char) j;
				
			} else if (c == '+') {
				c = ' ';
			}

			// Decode UTF-8
			if ((c & 0xc0) == 0x80) {
				
				// A continuation byte adds six bits, and the char is emitted when the last
				// expected byte arrives. For %C3%A9, C3 sets needed=1 and code=0x03, then A9 gives
				// 0x03<<6|0x29 = 0xE9, which is é.
				code <<= 6;
				code |= (c & 0x3f);
				
				if (--needed == 0)
					result.append((char) code);
				
			} else if ((c & 0x80) == 0) {
				// A byte below 0x80 is a complete character.
				result.append(c);
				
			} else if ((c & 0xe0) == 0xc0) {
				// A lead byte sets how many continuation bytes follow and keeps its payload bits.
				needed = 1;
				code = c & 0x1f;
				
			} else if ((c & 0xf0) == 0xe0) {
				needed = 2;
				code = c & 0x0f;
				
			} else if ((c & 0xf8) == 0xf0) {
				needed = 3;
				code = c & 0x07;
				
			} else if ((c & 0xfc) == 0xf8) {
				needed = 4;
				code = c & 0x03;
				
			} else {
				needed = 5;
				code = c & 0x01;
			}
		}
		
		return result.toString();
	}

	/**
	 * Replaces the five predefined XML entities in one pass over the original string; offset maps
	 * positions in s to the shrinking buffer. For a&lt;b, '&' is at 1 and ';' at 4, so buffer[1]
	 * becomes '<' and delete(2,5) removes lt;, giving a<b with offset 3.
	 */
	public static final String unescapeXml(String s) {

		StringBuffer stringbuffer = new StringBuffer(s);
		int offset = 0; // Characters already removed from the buffer.
		int length = 0;
		
		// Stops when no '&' remains or the next '&' has no ';' after it.
		for (int i = 0; (i = s.indexOf('&', length)) != -1
				&& (length = s.indexOf(';', i)) != -1;) {
			
			String s2 = s.substring(i, length);
			
			if (s2.equals("&quot"))
				stringbuffer.setCharAt(i - offset, '"');
			
			else if (s2.equals("&amp"))
				stringbuffer.setCharAt(i - offset, '&');
			
			else if (s2.equals("&lt"))
				stringbuffer.setCharAt(i - offset, '<');
			
			else if (s2.equals("&gt"))
				stringbuffer.setCharAt(i - offset, '>');
			
			else if (s2.equals("&apos"))
				stringbuffer.setCharAt(i - offset, '\'');
			
			else {
				length = i + 1; // Not an entity: keep the text, look again after this '&'.
				continue;
			}
			
			stringbuffer.delete(1 + i - offset, 1 + length - offset);
			offset += length - i;
		}
		
		return stringbuffer.toString();
	}

	/**
	 * Writes a byte as '%' and two uppercase hex digits, so 0xE9 gives %E9.
	 */
	private void appendHexByte(StringBuffer s, int value) {
		
		int i;
		
		s.append("%");
		
		i = ((value >> 4) & 0x0f);
		s.append((char) ((i < 10) ? i + '0' : i + ('A' - 10)));
		
		i = (value & 0x0f);
		s.append((char) ((i < 10) ? i + '0' : i + ('A' - 10)));
	}

	/**
	 * Letters, digits and -_.!~*'() pass through, a space becomes '+', and every other char is
	 * written as UTF-8 bytes in %XX form: é (0xE9) gives bytes 0xC3 and 0xA9, so %C3%A9. A null
	 * value throws, which postHttp and sendSocket treat as a connection error.
	 */
	private String urlEncode(String s) {
		
		int i = 0;
		StringBuffer stringbuffer = new StringBuffer();
		int length = s.length();
		
		while(i < length) {
			
			char c = s.charAt(i);
			
			if ('A' <= c && c <= 'Z') {
				
				stringbuffer.append(c);
				
			} else if ('a' <= c && c <= 'z') {
				
				stringbuffer.append(c);
				
			} else if ('0' <= c && c <= '9') {
				
				stringbuffer.append(c);
				
			} else if (c == ' ') {
				
				stringbuffer.append('+');
				
			} else if (
				c == '-' || c == '_' || c == '.' || c == '!' || 
				c == '~' || c == '*' || c == '\'' || 
				c == '(' || c == ')' ) {

				stringbuffer.append(c);
				
			} else if (c <= 0x007f) {
				
				appendHexByte(stringbuffer, c);
				
			} else if (c <= 0x07FF) {
				
				appendHexByte(stringbuffer, 0xc0 | (c >> 6));
				appendHexByte(stringbuffer, 0x80 | (c & 0x3f));
				
			} else {
				
				// Three bytes cover the rest of the 16-bit char range, with each char encoded on
				// its own.
				appendHexByte(stringbuffer, 0xe0 | (c >> 12));
				appendHexByte(stringbuffer, 0x80 | ((c >> 6) & 0x3f));
				appendHexByte(stringbuffer, 0x80 | (c & 0x3f));
			}
			
			i++;
		}
		
		return stringbuffer.toString();
	}
}
