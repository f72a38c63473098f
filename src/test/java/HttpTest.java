/*
 * The tests run in name order and share the one MIDlet, form and server that MidletDriver starts,
 * so a logged-in account and a finished connection carry over from one test to the next. Each test
 * sets fields, fires commands, and then checks the lines the form shows, what a socket peer
 * receives and what the server logs. The Connection choice is left at its first entry, so every
 * Login here uses HTTP.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** The jobs over the HTTP transport (Connection: HTTP), each test driving the form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpTest extends MidletDriver {

	@Test
	public void job01StartShowsTheForm() throws Exception {
		assertEquals("Messenger", form.getTitle());
		assertEquals("MSN", ((TextField) item("Network")).getString());
		assertEquals("Online", ((ChoiceGroup) item("Status")).getString(0));
		assertEquals("Socket", ((ChoiceGroup) item("Connection")).getString(1));
	}

	@Test
	public void job02And05LoginOverHttpAndPollEvents() throws Exception {
		// A wrong password and an empty one must both be refused before the right one succeeds.
		login("alice@example.com", "wrong", "Login failed on MSN");
		login("alice@example.com", "", "Login failed on MSN");
		login("alice@example.com", "alice", "Logged in to MSN");
		try (Peer bob = new Peer("bob@example.com")) {
			bob.send("send_message", "e_user", "alice@example.com", "e_message", "polled");
			expect("bob@example.com: polled");
			set("Contact", "bob@example.com");
			set("Message", "Café\n5 €");
			fire("Send");
			// The text leaves URL-encoded as UTF-8: é becomes %C3%A9, the newline %0A, the space +
			// and € %E2%82%AC.
			assertTrue(bob.event(1).endsWith("alice@example.com:e_message=Caf%C3%A9%0A5+%E2%82%AC;"));
			// The server prints each request line to its log, so this checks that the MIDlet's
			// dispatch request went out as a GET with cnt=1.
			assertTrue(serverLog().contains("GET /dispatch?cnt=1 "));
		}
	}

	@Test
	public void job07PresenceAndJob06Logout() throws Exception {
		login("alice@example.com", "alice", "Logged in to MSN");
		try (Peer bob = new Peer("bob@example.com")) {
			bob.send("add_contact", "e_user", "alice@example.com", "e_group", "");
			set("Contact", "bob@example.com");
			fire("Accept contact");
			bob.await("alice@example.com:e_status=NLN;");

			// Index 2 of the status choice is expected to go out as BSY.
			choose("Status", 2);
			fire("Status");
			bob.await("e_status=BSY;");
			set("Message", "");
			fire("Personal message");
			set("Message", "Gone fishing");
			fire("Personal message");
			// The first later line carrying e_message= must already hold the second text.
			assertTrue(bob.await("e_message=").contains("e_message=Gone+fishing;"));
			set("Message", "Al");
			fire("Screen name");
			bob.await("e_screen=Al;");

			// A status code the table does not list is expected to show as Away.
			bob.send("status", "e_status", "XYZ");
			expect("bob@example.com is Away");

			fire("Logout");
			bob.await("alice@example.com:e_status=FLN;");
		}
	}

	@Test
	public void job04ServerNotice() throws Exception {
		// With status 1 and a notice, the notice is shown and the login still completes.
		restartServer("1", "Maintenance tonight");
		login("alice@example.com", "alice", "Maintenance tonight");
		expect("Logged in to MSN");
		restartServer("2", "Closed for good");
		// With status 2 the test expects the connection to finish and no login line to reach the
		// server log.
		login("alice@example.com", "alice", "Closed for good");
		until(() -> finished());
		assertFalse(serverLog().endsWith("login alice@example.com\n"));
		// Restores a server without a notice for the tests that follow.
		restartServer();
	}

	@Test
	public void job12ConnectionTrouble() throws Exception {
		restartServer();
		login("alice@example.com", "alice", "Logged in to MSN");
	}

	/** The server goes; the MIDlet shows the connection error, then the server comes back. */
	static void restartServer(String... args) throws Exception {
		// Logging in while the server is stopped must report a connection error; waiting for
		// finished lets the next Login build a new ChatConnection.
		stopServer();
		login("alice@example.com", "alice", "Connection error");
		startServer(args);
		until(() -> finished());
	}
}
