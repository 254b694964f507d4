/*
 * Stand-in for the app's server: a request that fails, sent back as
 * {"action": code, "id": sid, "error": code, "message": text}.
 */
package server;

public class ServerError extends Exception {

	private final int code;

	public ServerError(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
