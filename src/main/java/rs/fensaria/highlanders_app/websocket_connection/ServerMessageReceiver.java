package rs.fensaria.highlanders_app.websocket_connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.utility.AppUtils;

/**
 * Receives broadcasts and passes the messages to the registered listener.
 */
public class ServerMessageReceiver extends BroadcastReceiver {

    /**
     * Listener for receiving actions
     */
    private ServerMessageListener listener;
    /**
     * Session ids of the messages that were already processed
     */
    private Set<String> handledKeys = new HashSet<>();

    /**
     * Checks if the intent has the error extra
     *
     * @param intent to check
     * @return true if it has the error extra
     */
    private boolean hasErrorExtra ( Intent intent ) {

        return intent.hasExtra ( "extra_param_3" );

    }

    /**
     * Receives and handles new broadcasts
     *
     * @param context of reception
     * @param intent  received
     */
    @Override
    public void onReceive ( Context context, Intent intent ) {

        // No intent or no listener
        if ( intent == null || listener == null ) {

            return;

        }

        // Check if the listener is interested in the broadcasts at all
        boolean inForeground = true;

        // Listeners that are neither a Context nor a Fragment are always treated as being in the
        // foreground.
        if ( listener instanceof Context ) {

            inForeground = AppUtils.isContextValid ( (Context) listener );

        } else if ( listener instanceof Fragment &&
                ( !( (Fragment) listener ).isAdded () || !AppUtils.isContextValid ( ( (Fragment) listener ).getContext () ) ) ) {

            inForeground = false;

        }

        // Broadcasts dropped here never reach shouldProcess, so their session ids are not recorded
        // and a later copy can still be handled.
        if ( AppUtils.isContextValid ( context ) && inForeground ) {

            String action =  intent.getAction ();
            // A missing action code becomes -1, which is passed to the listener as is.
            int actionCode = intent.hasExtra ( "extra_param_1" ) ?
                    intent.getIntExtra ( "extra_param_1", -1 ) :
                    -1;

            String sessionId = intent.hasExtra ( "extra_param_5" ) ?
                    intent.getStringExtra ( "extra_param_5" ) :
                    null;

            // The session id is recorded before the error and details checks, so an intent
            // carrying neither still uses it up, and later copies are dropped.
            if ( !shouldProcess ( sessionId, action ) ) {

                return;

            }

            // The error takes precedence, so an intent with both an error and details only reports
            // the error.
            if ( hasErrorExtra ( intent ) ) {

                int errorCode = intent.getIntExtra ( "extra_param_3", -1 );

                String errorMessage = intent.getStringExtra ( "extra_param_4" );

                // Pass the extra string too if the listener accepts it
                if ( listener instanceof ServerEventListener ) {

                    ( (ServerEventListener) listener ).handleErrorWithMessage ( actionCode, errorCode, errorMessage );

                } else {

                    listener.handleError ( actionCode, errorCode );

                }

                return;

            } else if ( intent.hasExtra ( "extra_param_2" ) ) {

                // Get the details extra
                String details = intent.getStringExtra ( "extra_param_2" );

                // Parse the details as a JSON array
                JSONArray response = null;

                // The listener receives a null response when the details are empty or not a valid
                // JSON array.
                if ( AppUtils.isStringValid ( details ) ) {

                    try {
                        response = new JSONArray ( details );

                    } catch ( JSONException e ) {
                        e.printStackTrace ();

                    }

                }

                // Action codes for which the session id is passed along as well
                if ( actionCode == 1403 ||
                        actionCode == 1008 ||
                        actionCode == 1115 ) {

                    // Falls back to handleMessage when the session id is missing or the listener
                    // does not accept it.
                    if ( AppUtils.isStringValid ( sessionId ) ) {

                        if ( listener instanceof ServerMessageListenerWithKey ) {

                            ( (ServerMessageListenerWithKey) listener ).handleMessageWithSession ( sessionId, actionCode,
                                    response );
                            return;

                        }

                    }

                }

                // Pass the message without the session id
                listener.handleMessage ( actionCode, response );
                return;

            }

        }

    }

    /**
     * Checks whether the message should be processed depending on its session id
     *
     * @param sessionId   of the message to process
     * @param messageType action of the received intent
     * @return <b>true</b> if the message is to be processed or <b>false</b> otherwise
     */
    private boolean shouldProcess( String sessionId, String messageType ) {

        // Process messages without a session id always, and each session id only once
        if ( !AppUtils.isStringValid ( sessionId ) ) {

            return true;

        }

        if ( handledKeys == null ) {

            handledKeys = new HashSet<> ();

        }

        if ( !handledKeys.contains ( sessionId ) ) {

            handledKeys.add ( sessionId );
            return true;

        }

        return false;

    }

    /**
     * Sets the handling listener
     *
     * @param listener who handles the intent
     */
    public void setListener ( ServerMessageListener listener ) {

        // Passing null makes onReceive ignore every broadcast.
        this.listener = listener;

    }

}
