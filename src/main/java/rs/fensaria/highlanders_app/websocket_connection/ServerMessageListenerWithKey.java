package rs.fensaria.highlanders_app.websocket_connection;

import org.json.JSONArray;

/**
 * A {@link ServerMessageListener} that takes the session id of some replies too.
 */
public interface ServerMessageListenerWithKey extends ServerMessageListener {

    /**
     * A successful reply, with the session id of its request.
     *
     * @param sessionId  of the request
     * @param actionCode of the request
     * @param response   data of the reply
     */
    void handleMessageWithSession ( String sessionId, int actionCode, JSONArray response );

}
