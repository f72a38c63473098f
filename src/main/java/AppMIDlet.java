/*
 * Builds one form of input fields and eighteen commands, and turns each command into a call on a
 * shared ChatConnection, which reports back through the UiCallback methods below. Accounts are
 * kept per network name typed in the Network field, so every command acts on the account of
 * whatever network that field shows at that moment. A thread started once in startApp hands the
 * connection's queued lines to parseEmfMessage every 200 ms. Events, notices and the local echo of
 * sent messages are appended as text lines under the nine input items. Apart from Login, Sound and
 * Exit, commands do nothing until the network has an Account and a connection exists.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/** The messenger MIDlet: one form to log in and chat, the listener of the connection. */
public class AppMIDlet extends MIDlet implements UiCallback, CommandListener, Runnable {

	/**
	 * Static handle to the running MIDlet, assigned the first time startApp builds the form.
	 */
	public static AppMIDlet instance;

	/**
	 * The label is the command's identity: commandAction compares labels, so a renamed entry here
	 * must be renamed there too; the last entry becomes the EXIT command.
	 */
	private static final String[] COMMANDS = { "Login", "Logout", "Status", "Personal message", "Screen name",
		"Send", "Buzz", "Leave", "Invite", "Join", "Decline", "Add contact", "Accept contact", "Refuse contact",
		"Delete contact", "Block", "Sound", "Exit" };

	public ChatConnection connection;
	private Form form;
	private TextField email, password, network, contact, room, group, message;
	private ChoiceGroup status, transport;

	/**
	 * Keyed by the Network field's text, so each network has at most one Account.
	 */
	private Hashtable accounts = new Hashtable(); // Hashtable<network, Account>
	/**
	 * Keyed by "network/user", which keeps a contact's block state across commands.
	 */
	private Hashtable contacts = new Hashtable(); // Hashtable<network/user, Contact>
	private boolean running;
	/**
	 * ticks counts run-loop rounds while a connection exists; requests and received feed the title
	 * counters.
	 */
	private int ticks, requests, received;

	protected void startApp() {

		// startApp can run again after pauseApp, so the form and the thread are built only on the
		// first call.
		if (form == null) {

			instance = this;
			ChatConnection.userAgent = System.getProperty("microedition.platform");

			// The status choice lists column 1 of statusTable, so a selected index is also a row
			// of that table and is what sendLogin and sendStatus receive.
			String[] statusNames = new String[ChatConnection.statusTable.length];
			for (int i = 0; i < statusNames.length; i++)
				statusNames[i] = ChatConnection.statusTable[i][1];

			form = new Form("Messenger");
			form.append(email = new TextField("Email", "", 64, TextField.EMAILADDR));
			form.append(password = new TextField("Password", "", 32, TextField.PASSWORD));
			form.append(network = new TextField("Network", "MSN", 16, TextField.ANY));
			form.append(status = new ChoiceGroup("Status", ChoiceGroup.POPUP, statusNames, null));
			// Index 0 is HTTP and 1 is Socket; Login passes index + 1 to ChatConnection, so HTTP
			// arrives as 1 and Socket as 2.
			form.append(transport = new ChoiceGroup("Connection", ChoiceGroup.POPUP, new String[] { "HTTP", "Socket" }, null));
			form.append(contact = new TextField("Contact", "", 64, TextField.ANY));
			form.append(room = new TextField("Room", "", 64, TextField.ANY));
			form.append(group = new TextField("Group", "", 32, TextField.ANY));
			form.append(message = new TextField("Message", "", 256, TextField.ANY));

			// Priorities run from 1 to 18 in array order, placing Login first in the menu and Exit
			// last.
			for (int i = 0; i < COMMANDS.length; i++)
				form.addCommand(new Command(COMMANDS[i], i == COMMANDS.length - 1 ? Command.EXIT : Command.SCREEN, i + 1));
			form.setCommandListener(this);

			// A thread, not MicroEmulator's Timer, which can miss a task scheduled as it starts.
			running = true;
			new Thread(this).start();
		}

		Display.getDisplay(this).setCurrent(form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {

		// Logs out every known account before shutting down, then waits up to 50 × 100 ms = 5 s
		// for the connection to report finished.
		if (connection != null) {

			for (Enumeration e = accounts.elements(); e.hasMoreElements();)
				connection.sendLogout((Account) e.nextElement());

			connection.shutdown(false);
			for (int i = 0; i < 50 && !connection.finished; i++)
				try { Thread.sleep(100); } catch (InterruptedException e) { }
		}

		// Ends the run loop after its current sleep.
		running = false;
	}

	/** Drains the connection's queue every 200 ms; pings once a minute. */
	public void run() {

		// 300 ticks × 200 ms = 60 s gives the minute between pings; ticks only advance while a
		// connection exists.
		while (running) {

			if (connection != null) {
				connection.parseEmfMessage(connection.takeQueued());
				if (++ticks % 300 == 0)
					connection.sendPing();
			}
			try { Thread.sleep(200); } catch (InterruptedException e) { }
		}
	}

	public void commandAction(Command command, Displayable displayable) {

		// Commands are matched by label, which lets a test fire a freshly built Command with the
		// same text.
		String name = command.getLabel();
		String net = network.getString();
		// Null until Login has been pressed once for this network name.
		Account account = (Account) accounts.get(net);

		if (name.equals("Exit")) {
			destroyApp(true);
			notifyDestroyed();

		} else if (name.equals("Sound")) {
			MidiPlayer.setEnabled(!MidiPlayer.enabled);
			show("Sound " + (MidiPlayer.enabled ? "on" : "off"));

		} else if (name.equals("Login")) {

			// An existing connection is reused until it has finished, so a new transport choice
			// takes effect only on a Login after the old connection ends.
			if (connection == null || connection.finished)
				connection = new ChatConnection(transport.getSelectedIndex() + 1, this);

			// The account is created once per network and kept; a later Login only replaces its
			// user.
			if (account == null) {
				account = new Account();
				account.network = net;
				accounts.put(net, account);
			}
			account.user = email.getString();
			// loggedIn stays false here and is set only when onLoginSuccess arrives.
			connection.sendLogin(account.user, password.getString(), net, status.getSelectedIndex());

		} else if (account != null && connection != null) {

			// Reached only when the current network already has an account and a connection
			// exists; otherwise these commands are ignored without a message.
			String user = contact.getString();
			String text = message.getString();

			ChatTarget target = new ChatTarget();
			target.account = account;
			target.user = user;
			// An empty Room field gives a null room, which addresses the contact; any text
			// addresses that room.
			target.room = room.size() > 0 ? room.getString() : null;

			if (name.equals("Logout")) {
				connection.sendLogout(account);
				// Marked logged out at once, without waiting for an answer.
				account.loggedIn = false;

			} else if (name.equals("Status"))
				connection.sendStatus(account.hash, status.getSelectedIndex());
			else if (name.equals("Personal message"))
				connection.sendPersonalMessage(account, text);
			else if (name.equals("Screen name"))
				connection.sendScreen(account, text);
			else if (name.equals("Send")) {
				connection.sendRoomMessage(target, text);
				// The sent text is echoed locally, for example "me @ r1: hello" in a room or "me:
				// hello" to a contact.
				show(account.user + (target.room != null ? " @ " + target.room : "") + ": " + text);

			} else if (name.equals("Buzz"))
				connection.sendBuzz(target);
			else if (name.equals("Leave"))
				connection.sendLeave(target);
			else if (name.equals("Invite"))
				connection.sendInvite(account, room.getString(), user, text);
			else if (name.equals("Join"))
				connection.sendAcceptInvitation(account, room.getString());
			else if (name.equals("Decline"))
				connection.sendDeclineInvitation(account, room.getString());
			else if (name.equals("Add contact"))
				connection.sendAddContact(account, user, group.getString());
			else if (name.equals("Accept contact") || name.equals("Refuse contact"))
				connection.sendAcceptContact(account, user, name.equals("Accept contact"));
			else if (name.equals("Delete contact"))
				connection.sendDeleteContact(keptContact(account, user));
			else if (name.equals("Block")) {
				// The kept Contact carries the block flag from press to press, so the first Block
				// blocks and the next one unblocks.
				Contact kept = keptContact(account, user);
				kept.blocked = !kept.blocked;
				connection.sendBlockContact(kept);
			}
		}
	}

	private Contact keptContact(Account account, String user) {

		// For example network "MSN" and user "x" give the key "MSN/x"; an unseen key creates and
		// stores a new Contact.
		Contact kept = (Contact) contacts.get(account.network + "/" + user);
		if (kept == null) {
			kept = new Contact();
			kept.account = account;
			kept.user = user;
			contacts.put(account.network + "/" + user, kept);
		}
		return kept;
	}

	private void show(String line) {
		// Form.append(String) adds a StringItem after the nine input items; the trailing newline
		// puts each entry on its own line.
		form.append(line + "\n");
	}

	/**
	 * Every account is marked logged out after a connection error or loss; their hashes are kept.
	 */
	private void setLoggedOut() {
		for (Enumeration e = accounts.elements(); e.hasMoreElements();)
			((Account) e.nextElement()).loggedIn = false;
	}

	public void onRequestStart() {
		// Pre-increment, so after three requests and two receipts the title reads "Messenger 3 > 2
		// <".
		form.setTitle("Messenger " + ++requests + " > " + received + " <");
	}

	public void onDataReceived() {
		form.setTitle("Messenger " + requests + " > " + ++received + " <");
	}

	public void onConnectionError() {
		show("Connection error");
		setLoggedOut();
	}

	public void onConnectionLost() {
		show("Connection lost");
		setLoggedOut();
	}

	/**
	 * Expects the account that Login stored under the same network key; the hash is kept for later
	 * calls such as sendStatus.
	 */
	public void onLoginSuccess(String network, String hash) {
		Account account = (Account) accounts.get(network);
		account.hash = hash;
		account.loggedIn = true;
		show("Logged in to " + network);
	}

	public void onLoginFailed(String network) {
		show("Login failed on " + network);
	}

	public void showServerMessage(String message, boolean fatal) {
		// Any update text the connection holds is appended to the notice.
		show(message + (connection.update != null ? " " + connection.update : ""));
		// A fatal notice shuts the connection down with true, while destroyApp passes false.
		if (fatal)
			connection.shutdown(true);
	}

	public void log(String message) {
		System.out.println(message);
	}

	public void onEvent(int type, String network, String user, Hashtable data) {

		String room = (String) data.get("e_room");
		String at = room != null ? " @ " + room : "";
		// Message text is XML-unescaped before display, so "&amp;" shows as "&".
		String text = data.get("e_message") != null ? ChatConnection.unescapeXml((String) data.get("e_message")) : "";

		// Types 1 and 6 show as chat lines; type 2 shows presence, mapping the e_status code to
		// its statusTable label and adding a screen name and text when present.
		if (type == 1 || type == 6)
			show(user + at + ": " + text);
		else if (type == 2)
			show(user + (data.get("e_screen") != null ? " (" + data.get("e_screen") + ")" : "") + " is "
				+ ChatConnection.statusTable[ChatConnection.statusIndex((String) data.get("e_status"))][1]
				+ (text.length() > 0 ? ": " + text : ""));
		else if (type == 3)
			show(user + " wants to add you");
		else if (type == 4)
			show(user + " invites you to " + room + ": " + text);
		else if (type == 5)
			show(user + " buzzes you" + at);

		// Only types 1 and 5 trigger the /message sound.
		if (type == 1 || type == 5) {
			MidiPlayer player = MidiPlayer.getInstance();
			player.play(player.getPlayer("/message"), 1);
		}
	}
}
