/*
 * Every test first logs in over the socket transport and opens two peers, and closes both peers
 * afterward. The tests run in name order, and job13 ends the MIDlet, so it has to stay last.
 * Results are checked through the form's lines, the EMF lines each peer receives and the server
 * log, and one check looks at a Player's state.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs over the socket transport (Connection: Socket), each test driving the form. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocketTest extends MidletDriver {

	Peer bob, carol;

	/**
	 * Choice index 1 selects Socket; clearing Room makes the contact commands address the Contact
	 * field rather than a room.
	 */
	@Before
	public void loginOverSocket() throws Exception {
		choose("Connection", 1);
		login("alice@example.com", "alice", "Logged in to MSN");
		bob = new Peer("bob@example.com");
		carol = new Peer("carol@example.com");
		set("Room", "");
	}

	/**
	 * Closing a peer's socket makes the server log out that peer's login.
	 */
	@After
	public void closePeers() throws Exception {
		bob.close();
		carol.close();
	}

	/**
	 * A line put straight into the connection's queue, not sent by the server, must not reach the
	 * form, while a buzz pushed over the socket must; the socket transport must never poll.
	 */
	@Test
	public void job03SocketPushesEvents() throws Exception {
		((Vector<String>) field(field(app, "connection"), "queued")).addElement("1:99:MSN:mallory@example.com:x:e_message=5;");
		bob.send("buzz", "e_user", "alice@example.com");
		expect("bob@example.com buzzes you");
		assertFalse(shown().contains("mallory"));
		assertFalse(serverLog().contains("poll"));
	}

	@Test
	public void job08ChatWithAContact() throws Exception {
		set("Contact", "bob@example.com");
		set("Message", "Café à 5 €");
		fire("Send");
		expect("alice@example.com: Café à 5 €");
		// é, à and € travel as UTF-8 percent escapes and spaces as +.
		assertTrue(bob.event(1).endsWith("alice@example.com:e_message=Caf%C3%A9+%C3%A0+5+%E2%82%AC;"));
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Ça &amp; &lt;b&gt; 2 €");
		// XML entities in a peer's text are shown unescaped.
		expect("bob@example.com: Ça & <b> 2 €");
		fire("Buzz");
		bob.event(5);
		fire("Leave");
		// Leave on a contact reaches the peer as type 6 with the text "left".
		assertTrue(bob.event(6).endsWith("alice@example.com:e_message=left;"));
	}


	@Test
	public void job09GroupChat() throws Exception {
		set("Room", "r1");
		set("Contact", "bob@example.com");
		set("Message", "Come in");
		fire("Invite");
		// Inviting to an unknown room creates it on the server with the inviter as its first
		// member.
		assertTrue(bob.event(4).endsWith("e_room=r1;e_message=Come+in;"));
		bob.send("accept_invitation", "e_room", "r1");
		// A join reaches the other members as type 6, shown like a chat line with the room.
		expect("bob@example.com @ r1: joined");
		set("Message", "Hi room");
		fire("Send");
		// With Room set, Send addresses the room, so the line carries e_room.
		assertTrue(bob.event(1).endsWith("e_room=r1;e_message=Hi+room;"));
		fire("Buzz");
		bob.event(5);
		fire("Leave");
		assertTrue(bob.event(6).endsWith("e_room=r1;e_message=left;"));

		carol.send("invite_contact", "e_user", "alice@example.com", "e_room", "r2", "e_message", "Join us");
		expect("carol@example.com invites you to r2: Join us");
		set("Room", "r2");
		fire("Join");
		// Join answers the second peer's invitation to r2, and that peer gets the "joined" notice.
		assertTrue(carol.event(6).endsWith("e_room=r2;e_message=joined;"));
		carol.send("invite_contact", "e_user", "alice@example.com", "e_room", "r3", "e_message", "");
		set("Room", "r3");
		fire("Decline");
		// An invitation with empty text is declined, and the test expects the inviter to receive
		// "Declined." as the text.
		assertTrue(carol.event(6).endsWith("e_room=r3;e_message=Declined.;"));
	}

	@Test
	public void job10Contacts() throws Exception {
		set("Contact", "bob@example.com");
		set("Group", "Friends");
		fire("Add contact");
		// The request carries the group typed in the Group field.
		assertTrue(bob.event(3).endsWith("alice@example.com:e_group=Friends;"));
		bob.send("accept_contact", "e_user", "alice@example.com", "e_add", "true");
		// Acceptance with e_add=true exchanges presence both ways, so the MIDlet shows the contact
		// as Online.
		expect("bob@example.com is Online");
		fire("Block");
		// Block toggles, so the first press hides the MIDlet's user from this contact as FLN and
		// the second shows NLN again.
		bob.await("alice@example.com:e_status=FLN;");
		fire("Block");
		bob.await("alice@example.com:e_status=NLN;");
		fire("Delete contact");
		// Deleting sends no event, so the server log is the only evidence.
		until(() -> serverLog().contains("delete_contact alice@example.com"));

		carol.send("add_contact", "e_user", "alice@example.com", "e_group", "");
		expect("carol@example.com wants to add you");
		set("Contact", "carol@example.com");
		fire("Refuse contact");
		// Refusing leaves accept_contact as the server's last logged line.
		until(() -> serverLog().endsWith("accept_contact alice@example.com\n"));
		carol.send("add_contact", "e_user", "alice@example.com", "e_group", "");
		expect("carol@example.com wants to add you");
		// mark at 0 makes shown() scan every line from item 9, which proves that the refused
		// contact never produced a presence line.
		mark = 0;
		assertFalse(shown().contains("carol@example.com is"));
		fire("Accept contact");
		carol.await("alice@example.com:e_status=NLN;");
	}

	@Test
	public void job11Sound() throws Exception {
		// MidiPlayer is loaded through the MIDlet's class loader, so it is the same class and
		// instance the MIDlet uses.
		Class<?> midi = app.getClass().getClassLoader().loadClass("MidiPlayer");
		Object player = midi.getMethod("getInstance").invoke(null);
		Player message = (Player) midi.getMethod("getPlayer", String.class).invoke(player, "/message");
		bob.send("buzz", "e_user", "alice@example.com");
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "silent");
		expect("bob@example.com: silent");
		// With sound off, neither the buzz nor the message starts the player, so it stays
		// PREFETCHED.
		assertEquals(Player.PREFETCHED, message.getState());
		fire("Sound");
		expect("Sound on");
		bob.send("buzz", "e_user", "alice@example.com");
		// Once Sound is on, the next buzz starts playback and the player leaves PREFETCHED.
		until(() -> message.getState() != Player.PREFETCHED);
		fire("Sound");
		expect("Sound off");
	}

	@Test
	public void job13ExitLogsOutAndEnds() throws Exception {
		bob.send("add_contact", "e_user", "alice@example.com", "e_group", "");
		set("Contact", "bob@example.com");
		fire("Accept contact");
		bob.await("alice@example.com:e_status=NLN;");
		// Exit runs destroyApp, which logs out, shuts the connection down and waits for it to
		// finish; the peer then sees FLN and the emulator no longer holds this MIDlet.
		fire("Exit");
		bob.await("alice@example.com:e_status=FLN;");
		assertTrue(serverLog().contains("logout alice@example.com"));
		assertTrue(finished());
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}
