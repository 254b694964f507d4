package rs.fensaria.highlanders_app.websocket_connection;

import org.json.JSONArray;

/**
 * Receives the server replies that {@link ServerMessageReceiver} passes on.
 */
public interface ServerMessageListener {

    /**
     * A successful reply.
     *
     * @param actionCode of the request
     * @param response   data of the reply
     */
    void handleMessage ( int actionCode, JSONArray response );

    /**
     * An error reply.
     *
     * @param actionCode of the request
     * @param errorCode  sent by the server
     */
    void handleError ( int actionCode, int errorCode );

}
