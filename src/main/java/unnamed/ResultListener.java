/*
 * Callbacks for connection events: packets, roster, raw data, lists, messages, errors, connect and
 * disconnect.
 */
package unnamed;

import java.util.Vector;

public interface ResultListener {

	void onPacket(int type, BoshChat msg);
	
	void onRosterLoaded(UserProfile[] roster);

	void onDataReceived(byte[] data, long bytesReceived);

	void onListReceived(int listType, Vector params);

	void onErrorWithFlag(Exception ex, boolean flagged);

	void onMessage(byte[] data);

	void onError(Exception ex);

	void onConnected();

	void onDisconnected();
}
