/*
 * Stand-in for the app's server, on loopback. It speaks the app's wire over a WebSocket:
 *   request  {"action": code, "id": sid, "params": {...}}
 *   reply    {"action": code, "id": sid, "data": [...]}
 *            {"action": code, "id": sid, "error": errorCode, "message": "text"}
 *   push     {"action": code, "id": sid, "data": [...], "push": true}   (to another user's sockets)
 * Each request action goes to the Handler registered for it (area handler classes add theirs in the
 * constructor), which works on the in-memory Store. Over HTTP it also answers the call-token request
 * GET /api/token?identity=ID with a token it makes, takes uploads (POST /api/upload, multipart
 * "userId" and "file"; reply {"publicId", "url"}) and serves what was uploaded at GET /media/ID.
 * Use: server = new StandInServer(); String url = server.start(); ... server.stop();
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	private final Store store = new Store();
	private final Map<Integer, Handler> handlers = new HashMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private MockWebServer webServer;

	public StandInServer() {
		AccountHandlers.register(this);
		SettingsHandlers.register(this);
		SearchHandlers.register(this);
		WishHandlers.register(this);
		ChatHandlers.register(this);
		FeedHandlers.register(this);
		ProfileHandlers.register(this);
	}

	public Store getStore() {
		return store;
	}

	public void addHandler(int action, Handler handler) {
		handlers.put(action, handler);
	}

	/**
	 * The handler of the action so far, for one that takes over some of its requests.
	 */
	public Handler getHandler(int action) {
		return handlers.get(action);
	}

	/**
	 * @return the address the app connects to, ws://127.0.0.1:PORT/
	 */
	public String start() throws IOException {
		Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
		webServer = new MockWebServer();
		webServer.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getRequestUrl().encodedPath();
				if (path.equals("/api/token"))
					return callToken(request.getRequestUrl().queryParameter("identity"));
				if (path.equals("/api/upload") && request.getMethod().equals("POST"))
					return upload(request);
				if (path.startsWith("/media/"))
					return media(path.substring("/media/".length()));
				if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")))
					return new MockResponse().withWebSocketUpgrade(new Connection());
				return new MockResponse().setResponseCode(404);
			}
		});
		webServer.start(InetAddress.getByName("127.0.0.1"), 0);
		return "ws://127.0.0.1:" + webServer.getPort() + "/";
	}

	/**
	 * @return the address of the server for links it makes, http://127.0.0.1:PORT/
	 */
	public String getHttpUrl() {
		return "http://127.0.0.1:" + webServer.getPort() + "/";
	}

	public void stop() throws IOException {
		if (webServer != null)
			webServer.shutdown();
		webServer = null;
		sessions.clear();
	}

	/**
	 * Sends data to every socket of the user, unasked (a chat message from someone else, ...).
	 */
	public void push(String userId, int action, JSONArray data) throws JSONException {
		String frame = new JSONObject()
				.put("action", action)
				.put("id", UUID.randomUUID().toString())
				.put("data", data)
				.put("push", true)
				.toString();
		for (Session session : sessions)
			if (userId.equals(session.getUserId()))
				session.send(frame);
	}

	private MockResponse callToken(String identity) {
		if (identity == null || identity.isEmpty())
			return new MockResponse().setResponseCode(400).setBody("identity missing");
		synchronized (store) {
			return new MockResponse().setBody(store.makeCallToken(identity));
		}
	}

	private MockResponse upload(RecordedRequest request) {
		String userId = null, name = null;
		byte[] content = null;
		try (MultipartReader reader = new MultipartReader(ResponseBody.create(request.getBody(),
				MediaType.parse(request.getHeader("Content-Type")), -1))) {
			for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
				String disposition = part.headers().get("Content-Disposition");
				if (disposition == null)
					continue;
				if (disposition.contains("name=\"userId\""))
					userId = part.body().readUtf8();
				else if (disposition.contains("name=\"file\"")) {
					name = disposition.replaceFirst(".*filename=\"([^\"]*)\".*", "$1");
					content = part.body().readByteArray();
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			return new MockResponse().setResponseCode(400).setBody("Bad upload: " + e.getMessage());
		}
		if (content == null)
			return new MockResponse().setResponseCode(400).setBody("No file");

		String publicId;
		synchronized (store) {
			publicId = store.addMedia(userId, name, content);
		}
		try {
			return new MockResponse().setHeader("Content-Type", "application/json").setBody(new JSONObject()
					.put("publicId", publicId)
					.put("url", "http://127.0.0.1:" + webServer.getPort() + "/media/" + publicId)
					.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private MockResponse media(String publicId) {
		Store.Media media;
		synchronized (store) {
			media = store.getMedia(publicId);
		}
		if (media == null)
			return new MockResponse().setResponseCode(404);
		String type = URLConnection.guessContentTypeFromName(media.name);
		return new MockResponse()
				.setHeader("Content-Type", type != null ? type : "application/octet-stream")
				.setBody(new Buffer().write(media.content));
	}

	private void receive(Session session, String text) {
		int action = -1;
		String id = UUID.randomUUID().toString();
		JSONObject reply;
		try {
			try {
				JSONObject frame = new JSONObject(text);
				action = frame.optInt("action", -1);
				id = frame.optString("id", id);
				JSONObject params = frame.optJSONObject("params");
				if (params == null)
					params = new JSONObject();
				String userId = params.optString("userID", null);
				if (userId != null && session.getUserId() == null)
					session.setUserId(userId);

				Handler handler = handlers.get(action);
				if (handler == null)
					throw new ServerError(3999, "Unknown request " + action);
				JSONArray data;
				synchronized (store) {
					data = handler.handle(session, params);
				}
				reply = new JSONObject().put("action", action).put("id", id).put("data", data);
			} catch (JSONException e) {
				throw new ServerError(3999, "Malformed request: " + e.getMessage());
			}
		} catch (ServerError e) {
			try {
				reply = new JSONObject().put("action", action).put("id", id)
						.put("error", e.getCode()).put("message", e.getMessage());
			} catch (JSONException je) {
				throw new IllegalStateException(je);
			}
		}
		session.send(reply.toString());
	}

	/**
	 * One app socket.
	 */
	private class Connection extends WebSocketListener {

		private Session session;

		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			session = new Session(webSocket);
			sessions.add(session);
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			receive(session, text);
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			sessions.remove(session);
			webSocket.close(1000, null);
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			sessions.remove(session);
		}
	}
}
