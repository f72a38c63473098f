/**
 * One account per network: user, login hash and logged-in flag.
 */
public class Account {

	public String network;
	public String user;
	public String hash;
	public boolean loggedIn;
}
