package rs.fensaria.highlanders_app.websocket_connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AppPreferences;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;

/**
 * The app's one connection to its server: a WebSocket to the address of the server setting
 * ({@link AppPreferences#getServerAddress(Context)}). Each request built by {@link MessageBuilder}
 * goes out as {"action", "id", "params"}; each reply is handed to the screens as the local
 * broadcast that {@link ServerMessageReceiver} reads.
 */
public class SocketManager {

    private static final String TAG = SocketManager.class.getSimpleName();

    private static SocketManager instance;

    private final Context context;

    private final OkHttpClient client = new OkHttpClient();

    private final Handler mainHandler = new Handler ( Looper.getMainLooper () );

    /**
     * Requests waiting for their reply, by session id
     */
    private final Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<> ();

    private WebSocket webSocket;

    private SocketManager ( Context context ) {

        // Only the application context is kept, so the singleton holds on to no screen.
        this.context = context.getApplicationContext ();

    }

    public static SocketManager getInstance ( HLApp app ) {

        // The first call creates the instance; every later call returns it and ignores its
        // argument.
        if ( instance == null ) {

            instance = new SocketManager ( app );

        }

        return instance;

    }

    /**
     * Opens the connection unless it is open or opening; without a server address nothing happens.
     */
    public synchronized void connect () {

        String address = AppPreferences.getServerAddress ( context );

        // A non-null webSocket means open or still opening. Only dropConnection sets it back to
        // null.
        if ( webSocket != null || !AppUtils.isStringValid ( address ) ) {

            return;

        }

        // newWebSocket returns at once. The connection opens on OkHttp's threads, and its events
        // arrive in SocketListener.
        webSocket = client.newWebSocket ( new Request.Builder ().url ( address ).build (), new SocketListener () );

    }

    /**
     * Sends a request, connecting first when there is no connection. When it cannot go out, the
     * listener's {@link ServerResponseListener#onRequestFailed(int)} is called.
     *
     * @param listener that sent the request
     * @param caller   context of the sender
     * @param message  built by {@link MessageBuilder}: action code and params
     */
    public synchronized void sendMessage ( ServerMessageListener listener, Context caller, Object[] message ) {

        if ( message == null ) {

            return;

        }

        // message[0] must be an Integer action code and message[1] the params; any other shape
        // throws here.
        int actionCode = (Integer) message[ 0 ];
        // A new UUID for each request keys pendingRequests and comes back as the reply's "id".
        String sessionId = UUID.randomUUID ().toString ();

        connect ();

        try {

            String frame = new JSONObject ()
                    .put ( "action", actionCode )
                    .put ( "id", sessionId )
                    .put ( "params", message[ 1 ] )
                    .toString ();

            // Registered before sending, so a connection that drops right after the send still
            // fails this request.
            pendingRequests.put ( sessionId, new PendingRequest ( listener, actionCode ) );

            // webSocket is still null here when no server address is set. send returns false once
            // the socket is closing.
            if ( webSocket != null && webSocket.send ( frame ) ) {

                return;

            }

        } catch ( JSONException e ) {

            Logger.error ( TAG, e.getMessage (), e );

        }

        // Reached when there is no address, the send is refused or the params cannot go into JSON.
        // The listener hears of it later, on the main thread.
        pendingRequests.remove ( sessionId );
        notifyFailure ( new PendingRequest ( listener, actionCode ) );

    }

    /**
     * Turns a reply frame into the broadcast {@link ServerMessageReceiver} reads.
     */
    private void handleFrame ( String text ) throws JSONException {

        JSONObject frame = new JSONObject ( text );
        // optString gives "" when there is no "id", so such a frame removes nothing.
        String sessionId = frame.optString ( "id" );

        pendingRequests.remove ( sessionId );

        // Frames with "push" go out on the realtime action, and replies go out on the
        // server-response action.
        Intent intent = new Intent ( frame.optBoolean ( "push" ) ?
                "broadcast_realtime_communication" :
                "broadcast_server_response" );
        // getInt throws when "action" is missing. onMessage then logs the error and drops the
        // frame.
        intent.putExtra ( "extra_param_1", frame.getInt ( "action" ) );
        intent.putExtra ( "extra_param_5", sessionId );

        if ( frame.has ( "error" ) ) {

            // When "error" is present it wins over "data", and an error broadcast carries no data
            // extra.
            intent.putExtra ( "extra_param_3", frame.getInt ( "error" ) );
            intent.putExtra ( "extra_param_4", frame.optString ( "message", null ) );

        } else {

            intent.putExtra ( "extra_param_2", frame.getJSONArray ( "data" ).toString () );

        }

        // Broadcast from the main thread, once the screen that sent the request while starting
        // has registered its receiver (in onResume).
        mainHandler.post ( new Runnable () {
            @Override
            public void run () {
                LocalBroadcastManager.getInstance ( context ).sendBroadcast ( intent );
            }
        } );

    }

    /**
     * Forgets a connection that closed or failed: the next request opens a new one, and the
     * requests still waiting for a reply fail.
     */
    private synchronized void dropConnection ( WebSocket closed ) {

        // A late callback from an older socket must not drop the connection that replaced it.
        if ( webSocket != closed ) {

            return;

        }

        webSocket = null;

        // Copied and cleared under the lock, so a request sent after this goes on the next
        // connection and is not failed here.
        List<PendingRequest> failed = new ArrayList<> ( pendingRequests.values () );
        pendingRequests.clear ();

        for ( PendingRequest request : failed ) {

            notifyFailure ( request );

        }

    }

    private void notifyFailure ( final PendingRequest request ) {

        // Only listeners that implement ServerResponseListener hear of failures; instanceof also
        // skips a null listener.
        if ( request.listener instanceof ServerResponseListener ) {

            mainHandler.post ( new Runnable () {
                @Override
                public void run () {
                    ( (ServerResponseListener) request.listener ).onRequestFailed ( request.actionCode );
                }
            } );

        }

    }

    private static class PendingRequest {

        final ServerMessageListener listener;
        final int actionCode;

        PendingRequest ( ServerMessageListener listener, int actionCode ) {

            this.listener = listener;
            this.actionCode = actionCode;

        }

    }

    private class SocketListener extends WebSocketListener {

        @Override
        public void onMessage ( WebSocket webSocket, String text ) {

            try {

                handleFrame ( text );

            } catch ( JSONException e ) {

                Logger.error ( TAG, e.getMessage (), e );

            }

        }

        @Override
        public void onClosing ( WebSocket webSocket, int code, String reason ) {

            // Answers the server's close with a normal close (1000), and forgets the socket at
            // once instead of waiting for onClosed.
            webSocket.close ( 1000, null );
            dropConnection ( webSocket );

        }

        @Override
        public void onFailure ( WebSocket webSocket, Throwable t, Response response ) {

            // Also called when a connect fails, so requests to an unreachable address fail their
            // listeners.
            Logger.error ( TAG, t.getMessage (), t );
            dropConnection ( webSocket );

        }

    }

}
