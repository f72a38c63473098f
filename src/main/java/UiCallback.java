/*
 * AppMIDlet implements these methods; onEvent's type codes are those that AppMIDlet shows: 1 and 6
 * as chat lines, 2 presence, 3 add request, 4 invitation, 5 buzz.
 */
import java.util.Hashtable;

/** Receives the events of a ChatConnection. */
public interface UiCallback {

	void onRequestStart();

	void onConnectionError();

	void onLoginSuccess(String network, String hash);

	void onLoginFailed(String network);

	void showServerMessage(String message, boolean fatal);

	void log(String message);

	void onConnectionLost();

	void onDataReceived();

	void onEvent(int type, String network, String user, Hashtable data);
}
