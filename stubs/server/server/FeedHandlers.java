/*
 * Stand-in for the app's server: posts and what users do with them. Feed 1100 (TIMELINE: own posts,
 * friends' and followed ones; GUEST: all; DIARY: a user's posts or those of a list; GLOBAL_SEARCH:
 * posts whose text holds the description), post 1109, new and edited post 1106/1107, heart 1110,
 * comments 1101 (list), 1104 (add or reply), 1105 (edit), 1111 (delete), 1113 (heart), hearts 1103,
 * shares 1102, lists 1300 (create), 1301 (add post), 1302 (remove post), 1303 (diary lists), delete
 * or hide a post and block/unblock a user 1812, blocked users 1813, report 1112, share link 5002
 * (counts as a share), notifications 1416 and requests 1418 (marked read once sent), answer to a
 * request 1419.
 * Hearts, comments, shares (and follows, in ProfileHandlers) notify the author.
 * Errors: 3999 bad request (unknown post or comment, not allowed, no hearts left).
 */
package server;

import static server.AccountHandlers.PAGE_SIZE;
import static server.AccountHandlers.page;
import static server.AccountHandlers.required;
import static server.AccountHandlers.user;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedHandlers {

	static void register(final StandInServer server) {
		final Store store = server.getStore();

		server.addHandler(1100, (session, params) -> {
			List<Store.Post> posts = feed(store, params);
			int skip = Math.min(params.optInt("skip"), posts.size()), end = skip + PAGE_SIZE;
			// the first page reaches the post the feed opens at (a list's postID, a search's selectedPostID)
			String openedAt = params.optString("selectedPostID", params.optString("postID"));
			for (int i = 0; skip == 0 && i < posts.size(); i++)
				if (posts.get(i).id.equals(openedAt))
					end = Math.max(end, i + 1);
			return json(store, posts.subList(skip, Math.min(end, posts.size())), params);
		});

		server.addHandler(1109, (session, params) ->
				new JSONArray().put(store.postJson(post(store, params), params.optString("userID", null))));

		server.addHandler(1106, (session, params) -> {
			Store.Post post = store.addPost(actor(store, params), null, null, null);
			post.wish = params.optBoolean("wish");
			return edit(store, post, params);
		});

		server.addHandler(1107, (session, params) -> edit(store, own(store, params), params));

		server.addHandler(1110, (session, params) -> {
			Store.Post post = post(store, params);
			String userId = actor(store, params);
			Store.Interaction heart = null;
			for (Store.Interaction given : post.hearts)
				heart = given.userId.equals(userId) ? given : heart;
			if (heart == null)
				post.hearts.add(heart = new Store.Interaction(userId));
			if (heart.count >= Store.HEARTS_PER_POST)
				throw new ServerError(3999, "No hearts left for this post");
			heart.count++;
			heart.date = System.currentTimeMillis();
			store.addHearts(post.authorId, 1);
			store.notify(post.authorId, userId, "HEART", "sent a heart to your post", post.id);
			return new JSONArray().put(store.postJson(post, userId));
		});

		for (final int action : new int[] { 1101, 1102, 1103 })
			server.addHandler(action, (session, params) -> {
				Store.Post post = post(store, params);
				return json(store, page(action == 1101 ? post.comments : action == 1102 ? post.shares : post.hearts,
						params.optInt("page", 1)), params);
			});

		server.addHandler(1104, (session, params) -> {
			Store.Post post = post(store, params);
			Store.Interaction comment = new Store.Interaction(actor(store, params));
			comment.message = required(params, "message");
			if (params.has("parentCommentID"))
				comment.parentId = comment(post, params.getString("parentCommentID")).id;
			post.comments.add(comment);
			store.notify(post.authorId, comment.userId, "COMMENT", "commented on your post: " + comment.message, post.id);
			return commentReply(comment);
		});

		server.addHandler(1105, (session, params) -> {
			Store.Interaction comment = comment(post(store, params), params.optString("commentID"));
			if (!comment.userId.equals(params.optString("userID")))
				throw new ServerError(3999, "Only its author edits a comment");
			comment.message = required(params, "message");
			return commentReply(comment);
		});

		server.addHandler(1111, (session, params) -> {
			Store.Post post = post(store, params);
			Store.Interaction comment = comment(post, params.optString("commentID"));
			String userId = params.optString("userID");
			if (!comment.userId.equals(userId) && !post.authorId.equals(userId))
				throw new ServerError(3999, "Only the authors of the comment and of the post delete it");
			post.comments.removeIf(other -> other == comment || comment.id.equals(other.parentId));
			return commentReply(comment);
		});

		server.addHandler(1113, (session, params) -> {
			Store.Interaction comment = comment(post(store, params), params.optString("commentID"));
			String userId = actor(store, params);
			if (params.optBoolean("youLiked")) {
				if (comment.hearts.remove(userId))
					store.addHearts(comment.userId, -1);
			} else if (!comment.hearts.contains(userId)) {
				comment.hearts.add(userId);
				store.addHearts(comment.userId, 1);
				store.notify(comment.userId, userId, "HEART", "sent a heart to your comment", null);
			}
			return commentReply(comment);
		});

		server.addHandler(1300, (session, params) -> {
			user(store, params).lists.putIfAbsent(required(params, "listID"), new ArrayList<String>());
			return new JSONArray();
		});

		server.addHandler(1301, (session, params) -> {
			List<String> list = list(store, params);
			String postId = post(store, params).id;
			if (!list.contains(postId))
				list.add(postId);
			return new JSONArray();
		});

		server.addHandler(1302, (session, params) -> {
			list(store, params).remove(params.optString("postID"));
			return new JSONArray();
		});

		server.addHandler(1303, (session, params) -> {
			Store.Account account = user(store, params);
			List<String> names = new ArrayList<>();
			names.add("profilepictures");
			names.add("wallpictures");
			names.addAll(account.lists.keySet());
			JSONArray lists = new JSONArray();
			for (String name : names) {
				JSONObject diary = new JSONObject().put("request", "DIARY").put("userID", account.id)
						.put("feedUserID", account.id).put("description", name);
				List<Store.Post> posts = feed(store, diary);
				lists.put(new JSONObject()
						.put("name", name)
						.put("nameToDisplay", name.equals("profilepictures") ? "Profile pictures"
								: name.equals("wallpictures") ? "Wall pictures" : name)
						.put("sortOrder", lists.length())
						.put("moreData", posts.size() > PAGE_SIZE)
						.put("posts", json(store, page(posts, 1), diary)));
			}
			return lists;
		});

		server.addHandler(1812, (session, params) -> {
			if (params.has("postID")) {
				Store.Post post = post(store, params);
				List<String> hidden = post.authorId.equals(params.optString("userID")) ? null : user(store, params).hiddenPosts;
				if (hidden == null)
					store.deletePost(post);
				else if (!hidden.contains(post.id))
					hidden.add(post.id);
				return new JSONArray();
			}
			Store.Account account = user(store, params);
			String targetId = required(params, "targetID");
			if (store.getUser(targetId) == null)
				throw new ServerError(3999, "Unknown user");
			account.blocked.remove(targetId);
			if (params.optString("action").equals("BLOCK"))
				account.blocked.add(targetId);
			return new JSONArray();
		});

		server.addHandler(1813, (session, params) -> {
			JSONArray users = new JSONArray();
			for (String id : user(store, params).blocked)
				users.put(store.genericUserJson(store.getUser(id)));
			return users;
		});

		server.addHandler(1112, (session, params) -> {
			store.addRecord(1112, "userID", user(store, params).id, "postID", post(store, params).id,
					"target", params.optString("target"), "reason", required(params, "reason"));
			return new JSONArray();
		});

		server.addHandler(5002, (session, params) -> {
			String id = params.optBoolean("isChat") ? required(params, "messageID") : null;
			if (id == null) {
				Store.Post post = post(store, params);
				post.shares.add(new Store.Interaction(actor(store, params)));
				store.notify(post.authorId, params.getString("userID"), "SHARE", "shared your post", post.id);
				id = post.id;
			}
			return new JSONArray().put(new JSONObject().put("uri", server.getHttpUrl() + "share/" + id));
		});

		for (final int action : new int[] { 1416, 1418 })
			server.addHandler(action, (session, params) -> {
				List<Store.Notification> found = new ArrayList<>();
				for (Store.Notification notification : user(store, params).notifications)
					if ((notification.status != null) == (action == 1418))
						found.add(notification);
				JSONArray notifications = new JSONArray();
				for (Store.Notification notification : page(found, params.optInt("page", 1))) {
					notifications.put(store.notificationJson(notification));
					notification.read = true;
				}
				return notifications;
			});

		server.addHandler(1419, (session, params) -> {
			for (Store.Notification notification : user(store, params).notifications)
				if (notification.id.equals(params.optString("notificationID")) && "PENDING".equals(notification.status)) {
					notification.status = params.optString("actionType").equals("ALLOW") ? "AUTHORIZED" : "DECLINED";
					return new JSONArray().put(store.notificationJson(notification));
				}
			throw new ServerError(3999, "No pending request");
		});
	}

	/** The posts of the feed the params ask for, newest first. */
	static List<Store.Post> feed(Store store, JSONObject params) {
		String viewerId = params.optString("userID", null), userId = params.optString("feedUserID", null);
		String name = params.optString("description", null);
		Store.Account viewer = store.getUser(viewerId), owner = store.getUser(userId);
		List<String> list = owner != null && name != null ? owner.lists.get(name) : null;
		String type = "profilepictures".equals(name) ? "photoprofile" : "wallpictures".equals(name) ? "photowall" : null;
		List<Store.Post> posts = new ArrayList<>();
		for (Store.Post post : store.getPosts()) {
			if (post.wish || viewer != null && (viewer.hiddenPosts.contains(post.id) || viewer.blocked.contains(post.authorId)))
				continue;
			switch (params.optString("request")) {
				case "TIMELINE":
					if (post.authorId.equals(viewerId) || store.follows(viewerId, post.authorId)
							|| viewer != null && viewer.circles.get(Store.INNER_CIRCLE).contains(post.authorId))
						posts.add(post);
					break;
				case "DIARY":
					if (list != null ? list.contains(post.id) : post.authorId.equals(userId) && (name == null || post.type.equals(type)))
						posts.add(post);
					break;
				case "GLOBAL_SEARCH":
					if (name != null && Store.contains(post.caption, name))
						posts.add(post);
					break;
				default: // GUEST: the public posts
					posts.add(post);
			}
		}
		return posts;
	}

	/** Posts or interactions as the viewer (the params' userID) sees them. */
	private static JSONArray json(Store store, List<?> items, JSONObject params) throws JSONException {
		JSONArray array = new JSONArray();
		for (Object item : items)
			array.put(item instanceof Store.Post ? store.postJson((Store.Post) item, params.optString("userID", null))
					: store.interactionJson((Store.Interaction) item, params.optString("userID", null)));
		return array;
	}

	/** New content of the post; a text post keeps its text as caption too. */
	private static JSONArray edit(Store store, Store.Post post, JSONObject params) throws JSONException {
		post.type = params.optString("type", "text");
		post.content = params.optString("content", null);
		post.caption = params.optString("caption", post.type.equals("text") ? post.content : null);
		return new JSONArray().put(store.postJson(post, post.authorId));
	}

	/** The user or interest the request acts for. */
	private static String actor(Store store, JSONObject params) throws ServerError {
		String id = required(params, "userID");
		if (store.nameOf(id) == null)
			throw new ServerError(3999, "Unknown user");
		return id;
	}

	private static Store.Post post(Store store, JSONObject params) throws ServerError {
		Store.Post post = store.getPost(required(params, "postID"));
		if (post == null)
			throw new ServerError(3999, "Unknown post");
		return post;
	}

	private static Store.Post own(Store store, JSONObject params) throws ServerError {
		Store.Post post = post(store, params);
		if (!post.authorId.equals(params.optString("userID")))
			throw new ServerError(3999, "Only its author edits a post");
		return post;
	}

	private static Store.Interaction comment(Store.Post post, String commentId) throws ServerError {
		for (Store.Interaction comment : post.comments)
			if (comment.id.equals(commentId))
				return comment;
		throw new ServerError(3999, "Unknown comment");
	}

	private static JSONArray commentReply(Store.Interaction comment) throws JSONException {
		return new JSONArray().put(new JSONObject().put("commentID", comment.id));
	}

	/** The user's list named by listID. */
	private static List<String> list(Store store, JSONObject params) throws ServerError {
		List<String> list = user(store, params).lists.get(required(params, "listID"));
		if (list == null)
			throw new ServerError(3999, "Unknown list");
		return list;
	}
}
