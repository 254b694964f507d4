package rs.fensaria.highlanders_app.websocket_connection;

/**
 * Sender of requests through {@link SocketManager}, told when a request could not go out.
 */
public interface ServerResponseListener {

    /**
     * The request could not be sent (no connection to the server).
     *
     * @param actionCode of the request
     */
    void onRequestFailed ( int actionCode );

}
