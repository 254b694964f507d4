/*
 * Stand-in for the app's server: the answer to one request action. It reads the request's params
 * (the plain field names MessageBuilder writes), works on the store and returns the reply's data
 * array, or throws a ServerError that goes back as an error reply.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Handler {

	JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException;
}
