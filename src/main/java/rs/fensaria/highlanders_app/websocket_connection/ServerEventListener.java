package rs.fensaria.highlanders_app.websocket_connection;

/**
 * A {@link ServerMessageListener} that takes the text of the error replies too.
 */
public interface ServerEventListener extends ServerMessageListener {

    /**
     * An error reply, with the text sent by the server.
     *
     * @param actionCode of the request
     * @param errorCode  sent by the server
     * @param message    sent by the server
     */
    void handleErrorWithMessage ( int actionCode, int errorCode, String message );

}
