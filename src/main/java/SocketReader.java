/*
 * The constructor starts the reading thread at once, so lines flow to the connection as soon as
 * the reader exists. Each line is either appended to connection.queued or parsed into a table
 * handed to handleResponse. Reading stops at end of stream or on any exception; the stream is then
 * closed and done is set.
 */
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a dispatch stream line by line on its own thread: EMF lines go to the
 * connection's queue, answer lines (key=value;...) to handleResponse.
 */
public class SocketReader implements Runnable {

	/**
	 * Volatile so another thread sees the write made as run ends.
	 */
	public volatile boolean done;
	InputStream in;
	private ChatConnection connection;

	public SocketReader(InputStream in, ChatConnection connection) {

		this.in = in;
		this.connection = connection;
		new Thread(this).start();
	}

	public final void run() {

		StringBuffer line = new StringBuffer();

		try {

			int c;
			while ((c = in.read()) != -1) {

				// LF ends a line and CR is dropped, so CRLF and LF both work; each byte becomes
				// one char.
				if (c == '\n') {
					handleLine(line.toString());
					line.setLength(0);
				} else if (c != '\r')
					line.append((char) c);
			}

		} catch (Exception exception) { }

		try { in.close(); } catch (Exception exception) { }
		done = true;
	}

	private void handleLine(String line) {

		// A colon anywhere routes the line to the queue.
		if (line.indexOf(':') >= 0) {
			connection.queued.addElement(line);

		} else if (line.length() > 0) {

			Hashtable response = new Hashtable();
			// For "e_result=OK;e_hash=ab", the first pass finds '=' at 8 and ';' at 11 and stores
			// "OK"; the second finds no ';', ends at the length 21 and stores "ab".
			for (int i = 0; i < line.length();) {
				int k = line.indexOf(';', i);
				if (k < 0)
					k = line.length();
				int l = line.indexOf('=', i);
				response.put(line.substring(i, l), connection.urlDecode(l < k ? line.substring(l + 1, k) : ""));
				i = k + 1;
			}
			connection.handleResponse(response);
		}
	}
}
