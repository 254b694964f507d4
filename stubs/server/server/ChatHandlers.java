/*
 * Stand-in for the app's server: the chats. A room for users 1900 (the one they share, if any), a
 * document opened 1901, the rooms of a user 1902, the messages of a room 1903 (read by asking),
 * a new message 1904 (pushed to the other participants, as 1904) and what a user is doing 1905
 * (pushed to the others).
 * Errors: 3999 bad request.
 */
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.AccountHandlers.required;
import static server.AccountHandlers.user;

public class ChatHandlers {

	static void register(final StandInServer server) {
		final Store store = server.getStore();

		server.addHandler(1900, (session, params) -> {
			String ownerId = required(params, "ownerID");
			JSONArray ids = params.optJSONArray("participantIDs");
			List<String> participantIds = new ArrayList<>(List.of(ownerId));
			for (int i = 0; ids != null && i < ids.length(); i++) {
				if (store.getUser(ids.getString(i)) == null)
					throw new ServerError(3999, "Unknown user " + ids.getString(i));
				if (!participantIds.contains(ids.getString(i)))
					participantIds.add(ids.getString(i));
			}
			if (store.getUser(ownerId) == null || participantIds.size() < 2)
				throw new ServerError(3999, "A chat needs its owner and another user");
			// the same users as the room's, the owner first as the app reads them
			Store.ChatRoom room = store.findOrAddChatRoom(params.optString("chatRoomID", null), participantIds);
			return new JSONArray().put(Store.json("chatRoomID", room.id, "ownerID", ownerId,
					"participantIDs", new JSONArray(participantIds), "toRead", room.toRead.getOrDefault(ownerId, 0)));
		});

		server.addHandler(1901, (session, params) -> {
			JSONObject message = message(room(store, params), required(params, "messageID"));
			if ("DOC_OPENED".equals(params.optString("type")))
				message.put("openedDate", System.currentTimeMillis()).put("status", 4);
			return new JSONArray().put(message);
		});

		server.addHandler(1902, (session, params) -> {
			String userId = user(store, params).id;
			JSONArray rooms = new JSONArray();
			for (Store.ChatRoom room : store.getChatRooms(userId)) {
				String other = room.participantIds.get(room.participantIds.get(0).equals(userId) ? 1 : 0);
				rooms.put(Store.json("chatRoomID", room.id, "participantIDs", new JSONArray(room.participantIds),
						"toRead", room.toRead.getOrDefault(userId, 0),
						"participant", store.genericUserJson(store.getUser(other))));
			}
			return rooms;
		});

		// asking for them reads them: the user has none to read, the others' messages are read now
		server.addHandler(1903, (session, params) -> {
			Store.ChatRoom room = room(store, params);
			room.toRead.put(params.getString("userID"), 0);
			for (JSONObject message : room.messages)
				if (!message.optString("senderID").equals(params.getString("userID")) && message.optInt("status") < 3)
					message.put("status", 3).put("readDate", System.currentTimeMillis());
			return new JSONArray(room.messages);
		});

		server.addHandler(1904, (session, params) -> {
			Store.ChatRoom room = room(store, params);
			String senderId = params.getString("userID");
			JSONObject message = Store.json("messageID", required(params, "messageID"), "chatRoomID", room.id,
					"senderID", senderId, "text", params.opt("text"), "creationDate", params.opt("creationDate"),
					"messageType", params.opt("messageType"), "mediaURL", params.opt("mediaURL"),
					"videoThumbnail", params.opt("videoThumbnail"), "sharedDocumentFileName", params.opt("sharedDocumentFileName"),
					"location", params.opt("location"), "webLink", params.opt("webLink"),
					"status", 1, "unixtimestamp", System.currentTimeMillis());
			// a message sent again replaces the one that seemed to fail
			room.messages.removeIf(old -> old.optString("messageID").equals(message.optString("messageID")));
			room.messages.add(message);
			for (String id : room.participantIds)
				if (!id.equals(senderId)) {
					message.put("recipientID", id);
					room.toRead.put(id, room.toRead.getOrDefault(id, 0) + 1);
					server.push(id, 1904, new JSONArray().put(message));
				}
			return new JSONArray().put(message);
		});

		server.addHandler(1905, (session, params) -> {
			Store.ChatRoom room = room(store, params);
			JSONObject update = Store.json("chatRoomID", room.id, "userID", params.getString("userID"),
					"text", params.opt("text"));
			for (String id : room.participantIds)
				if (!id.equals(params.getString("userID")))
					server.push(id, 1905, new JSONArray().put(update));
			return new JSONArray().put(update);
		});
	}

	/** The room named by chatRoomID, which the user of the request is in. */
	static Store.ChatRoom room(Store store, JSONObject params) throws ServerError {
		Store.ChatRoom room = store.getChatRoom(required(params, "chatRoomID"));
		if (room == null || !room.participantIds.contains(user(store, params).id))
			throw new ServerError(3999, "Unknown chat room");
		return room;
	}

	static JSONObject message(Store.ChatRoom room, String messageId) throws ServerError {
		for (JSONObject message : room.messages)
			if (message.optString("messageID").equals(messageId))
				return message;
		throw new ServerError(3999, "Unknown message");
	}
}
