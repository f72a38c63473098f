/*
 * Each test class starts a fresh server log, the server process and AppMIDlet in the headless
 * emulator, then reaches the form through the MIDP item classes. Commands are fired by calling
 * commandAction directly, and results are read by polling with until. mark records the form's size
 * before each command or peer send, so shown and expect see only the lines that came after it.
 * Peer logs a second user in over port 110 and collects every line the server pushes to it.
 */
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts stubs/DispatchServer.java, and AppMIDlet in MicroEmulator's headless launcher with the MIDlet
 * class loader of a user's run; drives the form through the MIDP types.
 */
public abstract class MidletDriver {

	/**
	 * One server process at a time; stopServer and startServer replace it.
	 */
	static Process server;
	static MIDlet app;
	static Form form;
	/**
	 * Item count at the last command or peer send; shown starts reading there.
	 */
	static int mark;

	@BeforeClass
	public static void start() throws Exception {
		// Deleted once per class, so serverLog sees only this class's run even though every server
		// start appends to it.
		Files.deleteIfExists(Path.of("target/server.log"));
		startServer();
		Headless.main(new String[] { "--propertiesjad", "Messenger.jad", "--appclasspath", "target/classes", "AppMIDlet" });
		// The lambda also assigns app, so the loop ends with the MIDlet stored and its Form on
		// screen.
		until(() -> (app = MIDletBridge.getCurrentMIDlet()) != null && Display.getDisplay(app).getCurrent() instanceof Form);
		form = (Form) Display.getDisplay(app).getCurrent();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Waiting for the process to exit keeps the next startServer from starting before the old
		// process is gone.
		server.destroy();
		server.waitFor();
	}

	static void startServer(String... args) throws Exception {
		// Runs the server as a single-file source program on the test's own JVM; args are passed
		// on as the status and notice.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/DispatchServer.java"));
		command.addAll(List.of(args));
		server = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/server.log"))).start();
		// The server binds 110 before 80, so a successful connect to 80 means both ports are
		// listening.
		until(() -> {
			try (Socket s = new Socket("localhost", 80)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// Checks the condition, then sleeps 50 ms, failing with "timed out" after 15 s; exceptions
		// from the condition propagate.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	static Item item(String label) {
		// No upper bound: a label missing from the form ends in the IndexOutOfBoundsException that
		// Form.get throws.
		for (int i = 0;; i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
	}

	static void set(String label, String text) {
		((TextField) item(label)).setString(text);
	}

	static void choose(String label, int index) {
		((ChoiceGroup) item(label)).setSelectedIndex(index, true);
	}

	/** Fires the form's command of that label, as the user's choice does. */
	static void fire(String label) {
		// Taken before the command runs, so only lines it adds count; the call runs on the test
		// thread, not the emulator's event thread.
		mark = form.size();
		((CommandListener) app).commandAction(new Command(label, Command.SCREEN, 1), form);
	}

	/** A public field of the MIDlet's objects, whose classes the MIDlet's class loader holds. */
	static Object field(Object object, String name) throws Exception {
		return object.getClass().getField(name).get(object);
	}

	static boolean finished() throws Exception {
		// Reads the public finished field of the MIDlet's ChatConnection through reflection.
		return (Boolean) field(field(app, "connection"), "finished");
	}

	static void login(String email, String password, String expected) throws Exception {
		set("Email", email);
		set("Password", password);
		fire("Login");
		expect(expected);
	}

	/** The lines that the form shows since the last command. */
	static String shown() {
		StringBuilder lines = new StringBuilder();
		// The first nine items are the fields and choices from startApp, so even with mark at 0
		// reading starts at index 9; every later item is a StringItem from show.
		for (int i = Math.max(mark, 9); i < form.size(); i++)
			lines.append(((StringItem) form.get(i)).getText());
		return lines.toString();
	}

	static void expect(String text) throws Exception {
		until(() -> shown().contains(text));
	}

	static String serverLog() throws IOException {
		return Files.readString(Path.of("target/server.log"));
	}

	/** A second user of the dispatch protocol, over the socket. */
	static class Peer implements Closeable {
		/**
		 * Connects on the socket port; a reader thread collects every pushed line into a
		 * synchronized list.
		 */
		Socket socket = new Socket("localhost", 110);
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		String hash;

		Peer(String user) throws Exception {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			new Thread(() -> {
				try {
					for (String line; (line = in.readLine()) != null;)
						lines.add(line);
				} catch (IOException e) {
				}
			}).start();
			// The password sent is the part of the user name before '@'.
			send("login", "e_user", user, "e_password", user.substring(0, user.indexOf('@')), "e_status", "NLN");
			// Keeps the e_hash value from the login answer for every later send.
			hash = await("e_hash=").replaceAll(".*e_hash=([^;]*).*", "$1");
		}

		void send(String action, String... pairs) throws IOException {
			// Resetting mark here makes an expect after a peer's send look only at lines the
			// MIDlet adds afterward.
			mark = form.size();
			StringBuilder line = new StringBuilder("e_action=" + action + ";e_network=MSN;e_hash=" + hash + ";");
			// Values are URL-encoded as UTF-8, in the same form the MIDlet's requests use.
			for (int i = 0; i < pairs.length; i += 2)
				line.append(pairs[i] + "=" + URLEncoder.encode(pairs[i + 1], "UTF-8") + ";");
			socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
		}

		/** Waits for a line that the test accepts, and takes it and the lines before it. */
		String await(Predicate<String> test) throws Exception {
			// Lines are only appended by the reader thread, so a match seen here is still in the
			// list when the block below removes lines.
			until(() -> lines.stream().anyMatch(test));
			// Holding the synchronizedList's own lock keeps the reader thread out while lines are
			// removed; the lines before the match are dropped.
			synchronized (lines) {
				String line;
				while (!test.test(line = lines.remove(0)))
					;
				return line;
			}
		}

		String await(String text) throws Exception {
			return await(line -> line.contains(text));
		}

		/** The next EMF line of that type. */
		String event(int type) throws Exception {
			// EMF lines start with their type and a colon, and answer lines start with e_result=,
			// so only events match.
			return await(line -> line.startsWith(type + ":"));
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
