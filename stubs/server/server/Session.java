/*
 * Stand-in for the app's server: one app connected over the WebSocket, and the user it acts for
 * (set by the log-in, or by the userID of its requests). Pushes go to the sessions of a user.
 */
package server;

import okhttp3.WebSocket;

public class Session {

	private final WebSocket socket;
	private volatile String userId;

	Session(WebSocket socket) {
		this.socket = socket;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	void send(String frame) {
		socket.send(frame);
	}
}
