/**
 * A contact when room is null; otherwise a room of that account.
 */
public class ChatTarget {

	public Account account;
	public String user;
	public String room; // null for a contact
}
