/*
 * Declares a single no-argument callback method, with no parameters or result.
 */
package rs.fensaria.highlanders_app.websocket_connection;

public interface SocketReadyCallback {

	void onSocketReady ();
}
