/*
 * Stand-in for the app's server: its in-memory data. Accounts (e-mail, password, name, id),
 * interests (with their H-codes and owners), the circles of each user, the languages offered, and
 * what the requests leave behind (legacy contact requests, password resets, call tokens, uploads).
 * Also the hearts of each identity, settings, help entries, marketplaces, wishes and chat rooms.
 * Posts with their hearts, comments and shares, lists of posts, follows, blocks, notifications,
 * family relations and interest categories (FeedHandlers, ProfileHandlers).
 * Tests add data with the plain methods here (addUser, addInterest, addFriends, ...).
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	/** The circle every friend is in; other circles ("Family", ...) hold some of them. */
	public static final String INNER_CIRCLE = "Inner circle";
	/** Hearts one user can give to one post. */
	public static final int HEARTS_PER_POST = 5;

	public static class Account {
		public final String id;
		public String email;
		public String password;
		public String name;
		public String avatarURL;
		public long signupDate;
		public String pushToken;
		public String phoneNumber;
		public final List<String> interests = new ArrayList<>();
		public final Map<String, List<String>> circles = new LinkedHashMap<>();
		public final List<String> legacyContactRequests = new ArrayList<>();
		/** Deleted (1819): the account can no longer log in. */
		public boolean deleted;
		/** The user who accepted to be this user's legacy contact. */
		public String legacyContactId;
		public String preferredInterestId;
		/** The payload saved by 1809 for each settings entry. */
		public final Map<Integer, JSONObject> settings = new HashMap<>();
		/** Users followed (interests followed are in interests), users blocked, posts hidden. */
		public final List<String> following = new ArrayList<>();
		public final List<String> blocked = new ArrayList<>();
		public final List<String> hiddenPosts = new ArrayList<>();
		/** The lists of posts (folders): name -> post ids. */
		public final Map<String, List<String>> lists = new LinkedHashMap<>();
		/** Family relationship id of each member. */
		public final Map<String, String> relations = new LinkedHashMap<>();
		/** Newest first. */
		public final List<Notification> notifications = new ArrayList<>();

		Account(String id) {
			this.id = id;
		}
	}

	public static class Interest {
		public final String id;
		public String name;
		public String avatarURL;
		public String hcode;
		public String ownerId;
		/** A non-profit interest can redeem its hearts. */
		public boolean nonProfit;
		public final List<String> categories = new ArrayList<>();

		Interest(String id) {
			this.id = id;
		}
	}

	public static class Category {
		public final String id = UUID.randomUUID().toString();
		public final String name;
		public final int sortOrder;

		Category(String name, int sortOrder) {
			this.name = name;
			this.sortOrder = sortOrder;
		}
	}

	/** A post of a user or interest; type as the app names it ("text", "photo", "video", ...). */
	public static class Post {
		public final String id = UUID.randomUUID().toString();
		public final String authorId;
		public String type, content, caption;
		public long creationDate = System.currentTimeMillis();
		/** A wish's post stays out of the feeds. */
		public boolean wish;
		/** {link, title, source, mediaURL} of a web link post. */
		public JSONObject webLink;
		/** Ids of the users and interests tagged. */
		public final List<String> tags = new ArrayList<>();
		public final List<Interaction> hearts = new ArrayList<>(), comments = new ArrayList<>(), shares = new ArrayList<>();

		Post(String authorId) {
			this.authorId = authorId;
		}
	}

	/** Hearts (count), a comment (message, parent, the users who hearted it) or a share of a post by one identity. */
	public static class Interaction {
		public final String id = UUID.randomUUID().toString();
		public final String userId;
		public long date = System.currentTimeMillis();
		public int count;
		public String message, parentId;
		public final List<String> hearts = new ArrayList<>();

		public Interaction(String userId) {
			this.userId = userId;
		}
	}

	/** Type as NotificationTypeEnum names it; a request has a status (PENDING, AUTHORIZED, DECLINED). */
	public static class Notification {
		public final String id = UUID.randomUUID().toString();
		public final String fromId, type, text;
		public final long date = System.currentTimeMillis();
		public boolean read;
		public String status;
		public final String postId;

		Notification(String fromId, String type, String text, String postId) {
			this.fromId = fromId;
			this.type = type;
			this.text = text;
			this.postId = postId;
		}
	}

	/** An uploaded file. */
	public static class Media {
		public final String userId;
		public final String name;
		public final byte[] content;

		Media(String userId, String name, byte[] content) {
			this.userId = userId;
			this.name = name;
			this.content = content;
		}
	}

	/** A wish a user saved: its name and, for each wizard step, the element chosen with its "data". */
	public static class Wish {
		public final String id;
		public final String userId;
		public String name;
		public String coverURL;
		public JSONArray steps;

		Wish(String id, String userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	/** A chat between users, with its messages as the app reads them (ChatMessage). */
	public static class ChatRoom {
		public final String id;
		public final List<String> participantIds = new ArrayList<>();
		/** The count of messages each participant has not read yet. */
		public final Map<String, Integer> toRead = new HashMap<>();
		public final List<JSONObject> messages = new ArrayList<>();

		ChatRoom(String id) {
			this.id = id;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Interest> interests = new LinkedHashMap<>();
	private final List<String> languages = new ArrayList<>(
			Arrays.asList("English", "Español", "Français", "Deutsch", "Italiano", "Srpski"));
	private final Map<String, String> passwordResets = new HashMap<>();
	private final Map<String, String> callTokens = new HashMap<>();
	private final Map<String, Media> media = new HashMap<>();
	private final Map<String, Post> posts = new LinkedHashMap<>();
	private final Map<String, Category> categories = new LinkedHashMap<>();
	/** The family relationships a member can be given: id -> name. */
	public final Map<String, String> relationships = new LinkedHashMap<>();

	{
		for (String name : new String[] { "Parent", "Child", "Sibling", "Partner", "Grandparent", "Grandchild" })
			relationships.put(name.toLowerCase(Locale.ROOT), name);
	}
	/** Hearts of each identity (user or interest): received, less those redeemed. */
	private final Map<String, Integer> hearts = new HashMap<>();
	private final List<JSONObject> helpElements = new ArrayList<>();
	private final List<JSONObject> marketPlaces = new ArrayList<>();
	private final Map<String, Wish> wishes = new LinkedHashMap<>();
	private final Map<String, String> callerIdCodes = new HashMap<>();
	private final List<String> validatedCallerIds = new ArrayList<>();
	private final Map<String, ChatRoom> chatRooms = new LinkedHashMap<>();
	/** What requests leave behind, by action: help feedback, wish e-mails, redemptions, deletions. */
	private final Map<Integer, List<JSONObject>> records = new HashMap<>();

	/* +++ ACCOUNTS +++ */

	public Account addUser(String email, String password, String name) {
		Account account = new Account(UUID.randomUUID().toString());
		account.email = email;
		account.password = password;
		account.name = name;
		account.signupDate = System.currentTimeMillis();
		account.circles.put(INNER_CIRCLE, new ArrayList<String>());
		accounts.put(account.id, account);
		return account;
	}

	public Account getUser(String id) {
		return id == null ? null : accounts.get(id);
	}

	public Account findUserByEmail(String email) {
		for (Account account : accounts.values())
			if (!account.deleted && account.email.equalsIgnoreCase(email))
				return account;
		return null;
	}

	/** Puts each user in the other's inner circle. */
	public void addFriends(String userId, String otherId) {
		addToCircle(userId, INNER_CIRCLE, otherId);
		addToCircle(otherId, INNER_CIRCLE, userId);
	}

	public void addToCircle(String userId, String circle, String memberId) {
		List<String> members = getUser(userId).circles.get(circle);
		if (members == null)
			getUser(userId).circles.put(circle, members = new ArrayList<>());
		if (!members.contains(memberId))
			members.add(memberId);
	}

	/** The members of a circle of the user, null when the user has no such circle. */
	public List<Account> getCircle(String userId, String circle) {
		List<String> ids = getUser(userId).circles.get(circle);
		if (ids == null)
			return null;
		List<Account> members = new ArrayList<>();
		for (String id : ids)
			members.add(getUser(id));
		return members;
	}

	/** Remembers a password reset asked for the account; the code a mail would carry. */
	public String addPasswordReset(Account account) {
		String code = UUID.randomUUID().toString();
		passwordResets.put(account.email, code);
		return code;
	}

	public String getPasswordReset(String email) {
		return passwordResets.get(email);
	}

	/** Deletes the account: it leaves every circle and can no longer log in. */
	public void deleteUser(Account account) {
		account.deleted = true;
		for (Account other : accounts.values())
			for (List<String> members : other.circles.values())
				members.remove(account.id);
	}

	/** The users found by name, the given user and deleted ones left out. */
	public List<Account> findUsersByName(String query, String userId) {
		List<Account> found = new ArrayList<>();
		for (Account account : accounts.values())
			if (!account.deleted && !account.id.equals(userId) && contains(account.name, query))
				found.add(account);
		return found;
	}

	/** Whether a legacy contact request of the user waits for an answer. */
	public boolean hasPendingLegacyRequest(String userId) {
		for (Account account : accounts.values())
			if (account.legacyContactRequests.contains(userId))
				return true;
		return false;
	}

	/* +++ INTERESTS +++ */

	public Interest addInterest(String name, String avatarURL, String hcode) {
		Interest interest = new Interest(UUID.randomUUID().toString());
		interest.name = name;
		interest.avatarURL = avatarURL;
		interest.hcode = hcode;
		interests.put(interest.id, interest);
		return interest;
	}

	public Interest getInterest(String id) {
		return id == null ? null : interests.get(id);
	}

	public Interest findInterestByHcode(String hcode) {
		for (Interest interest : interests.values())
			if (interest.hcode != null && interest.hcode.equalsIgnoreCase(hcode))
				return interest;
		return null;
	}

	/** The interests the user administers and can act as. */
	public List<Interest> getOwnedInterests(String userId) {
		List<Interest> owned = new ArrayList<>();
		for (Interest interest : interests.values())
			if (userId.equals(interest.ownerId))
				owned.add(interest);
		return owned;
	}

	public List<Interest> findInterestsByName(String query) {
		List<Interest> found = new ArrayList<>();
		for (Interest interest : interests.values())
			if (contains(interest.name, query))
				found.add(interest);
		return found;
	}

	/** An object of the keys and values given in turn; null values are left out. */
	static JSONObject json(Object... keysAndValues) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			if (keysAndValues[i + 1] != null)
				values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return new JSONObject(values);
	}

	static boolean contains(String text, String query) {
		return text != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
	}

	/* +++ HEARTS, SETTINGS AND HELP +++ */

	public void addHearts(String identityId, int count) {
		hearts.put(identityId, getHearts(identityId) + count);
	}

	public int getHearts(String identityId) {
		return hearts.getOrDefault(identityId, 0);
	}

	/** A help entry (with text) or a group of entries (without), under parentId (null: the root). */
	public JSONObject addHelpElement(String parentId, String name, String title, String text) {
		JSONObject element = json("_id", UUID.randomUUID().toString(), "parentID", parentId, "name", name,
				"title", title, "text", text);
		helpElements.add(element);
		return element;
	}

	public List<JSONObject> getHelpElements() {
		return helpElements;
	}

	/** A place to redeem hearts: type "cash" or "gift", rate in money per heart. */
	public JSONObject addMarketPlace(String name, String description, String type, double conversionRate,
			String currency) {
		JSONObject place = json("_id", UUID.randomUUID().toString(), "name", name, "description", description,
				"type", type, "conversionRate", conversionRate, "currency", currency);
		marketPlaces.add(place);
		return place;
	}

	public List<JSONObject> getMarketPlaces() {
		return marketPlaces;
	}

	/** Keeps what a request left behind (keys and values), with an _id. */
	public JSONObject addRecord(int action, Object... keysAndValues) {
		Object[] pairs = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
		pairs[pairs.length - 2] = "_id";
		pairs[pairs.length - 1] = UUID.randomUUID().toString();
		JSONObject record = json(pairs);
		records.computeIfAbsent(action, a -> new ArrayList<>()).add(record);
		return record;
	}

	public List<JSONObject> getRecords(int action) {
		return records.getOrDefault(action, new ArrayList<JSONObject>());
	}

	/* +++ WISHES +++ */

	/** Stores the wish, as a new one when wishId is null. */
	public Wish saveWish(String userId, String wishId, String name, JSONArray steps) {
		Wish wish = new Wish(wishId != null ? wishId : UUID.randomUUID().toString(), userId);
		wish.name = name;
		wish.steps = steps;
		for (int i = 0; i < steps.length(); i++)
			if (steps.optJSONObject(i) != null && steps.optJSONObject(i).has("avatarURL"))
				wish.coverURL = steps.optJSONObject(i).optString("avatarURL");
		wishes.put(wish.id, wish);
		return wish;
	}

	public Wish getWish(String id) {
		return id == null ? null : wishes.get(id);
	}

	public List<Wish> getWishes(String userId) {
		List<Wish> own = new ArrayList<>();
		for (Wish wish : wishes.values())
			if (wish.userId.equals(userId))
				own.add(wish);
		return own;
	}

	public void deleteWish(String id) {
		wishes.remove(id);
	}

	/** A new code for the phone call that verifies the user's caller ID. */
	public String makeCallerIdCode(String userId) {
		String code = String.format(Locale.ROOT, "%06d", new Random().nextInt(1000000));
		callerIdCodes.put(userId, code);
		validatedCallerIds.remove(userId);
		return code;
	}

	public String getCallerIdCode(String userId) {
		return callerIdCodes.get(userId);
	}

	/** The verification call: the code typed on the phone. @return whether the caller ID is now verified */
	public boolean confirmCallerId(String userId, String code) {
		if (code != null && code.equals(callerIdCodes.get(userId)) && !validatedCallerIds.contains(userId))
			validatedCallerIds.add(userId);
		return isCallerIdValidated(userId);
	}

	public boolean isCallerIdValidated(String userId) {
		return validatedCallerIds.contains(userId);
	}

	/* +++ CHATS +++ */

	/** The room of exactly these participants, made with the given id when they have none. */
	public ChatRoom findOrAddChatRoom(String id, List<String> participantIds) {
		for (ChatRoom room : chatRooms.values())
			if (room.participantIds.size() == participantIds.size() && room.participantIds.containsAll(participantIds))
				return room;
		ChatRoom room = new ChatRoom(id != null ? id : UUID.randomUUID().toString());
		room.participantIds.addAll(participantIds);
		chatRooms.put(room.id, room);
		return room;
	}

	public ChatRoom getChatRoom(String id) {
		return id == null ? null : chatRooms.get(id);
	}

	public List<ChatRoom> getChatRooms(String userId) {
		List<ChatRoom> rooms = new ArrayList<>();
		for (ChatRoom room : chatRooms.values())
			if (room.participantIds.contains(userId))
				rooms.add(room);
		return rooms;
	}

	public Category addCategory(String name) {
		Category category = new Category(name, categories.size());
		categories.put(category.id, category);
		return category;
	}

	public Collection<Category> getCategories() {
		return categories.values();
	}

	public List<Interest> getInterests() {
		return new ArrayList<>(interests.values());
	}

	/* +++ POSTS, FOLLOWS, NOTIFICATIONS +++ */

	public Post addPost(String authorId, String type, String content, String caption) {
		Post post = new Post(authorId);
		post.type = type;
		post.content = content;
		post.caption = caption;
		posts.put(post.id, post);
		return post;
	}

	public Post getPost(String id) {
		return id == null ? null : posts.get(id);
	}

	/** The posts, newest first. */
	public List<Post> getPosts() {
		List<Post> all = new ArrayList<>(posts.values());
		Collections.reverse(all);
		all.sort((a, b) -> Long.compare(b.creationDate, a.creationDate));
		return all;
	}

	public void deletePost(Post post) {
		posts.remove(post.id);
		for (Account account : accounts.values())
			for (List<String> list : account.lists.values())
				list.remove(post.id);
	}

	/** Name of a user or an interest. */
	public String nameOf(String id) {
		return getUser(id) != null ? getUser(id).name : getInterest(id) != null ? getInterest(id).name : null;
	}

	public String avatarOf(String id) {
		return getUser(id) != null ? getUser(id).avatarURL : getInterest(id) != null ? getInterest(id).avatarURL : null;
	}

	/** Whether the user follows the user or interest. */
	public boolean follows(String userId, String targetId) {
		Account account = getUser(userId);
		return account != null && (account.following.contains(targetId) || account.interests.contains(targetId));
	}

	public List<Account> getFollowers(String targetId) {
		List<Account> followers = new ArrayList<>();
		for (Account account : accounts.values())
			if (!account.deleted && follows(account.id, targetId))
				followers.add(account);
		return followers;
	}

	/**
	 * A notification from one identity to the user of another (an interest's owner), none to oneself;
	 * postId names the post it tells of, if any.
	 */
	public Notification notify(String toId, String fromId, String type, String text, String postId) {
		Account to = getUser(getInterest(toId) != null ? getInterest(toId).ownerId : toId);
		if (to == null || to.id.equals(fromId))
			return null;
		Notification notification = new Notification(fromId, type, text, postId);
		to.notifications.add(0, notification);
		return notification;
	}

	/* +++ OTHER +++ */

	public List<String> getLanguages() {
		return languages;
	}

	public void addLanguage(String language) {
		if (!languages.contains(language))
			languages.add(language);
	}

	/** A call token for the identity, the one it had if asked before. */
	public String makeCallToken(String identity) {
		String token = callTokens.get(identity);
		if (token == null)
			callTokens.put(identity, token = UUID.randomUUID().toString().replace("-", ""));
		return token;
	}

	public String getCallToken(String identity) {
		return callTokens.get(identity);
	}

	/** Keeps an uploaded file. @return its public id */
	public String addMedia(String userId, String name, byte[] content) {
		String publicId = UUID.randomUUID().toString().replace("-", "") + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
		media.put(publicId, new Media(userId, name, content));
		return publicId;
	}

	public Media getMedia(String publicId) {
		return media.get(publicId);
	}

	/* +++ JSON as the app reads it (the models' field names) +++ */

	/** The logged-in user with its identities, as HLUser reads it. */
	public JSONObject userJson(Account account) throws JSONException {
		return new JSONObject()
				.put("_id", account.id)
				.put("completeName", account.name)
				.put("avatarURL", account.avatarURL)
				.put("email", account.email)
				.put("phoneNumber", account.phoneNumber)
				.put("folders", new JSONArray(account.lists.keySet()))
				.put("identities", identitiesJson(account));
	}

	/** Another user in a list, as HLUserGeneric reads it. */
	public JSONObject genericUserJson(Account account) throws JSONException {
		return new JSONObject()
				.put("_id", account.id)
				.put("completeName", account.name)
				.put("avatarURL", account.avatarURL);
	}

	/** The identities the user can act as, as HLIdentity reads them: the user, then its interests. */
	public JSONArray identitiesJson(Account account) throws JSONException {
		JSONArray identities = new JSONArray().put(new JSONObject()
				.put("_id", account.id)
				.put("name", account.name)
				.put("avatarURL", account.avatarURL)
				.put("interest", false));
		for (Interest interest : getOwnedInterests(account.id))
			identities.put(new JSONObject()
					.put("_id", interest.id)
					.put("name", interest.name)
					.put("avatarURL", interest.avatarURL)
					.put("interest", true)
					.put("nonProfit", interest.nonProfit));
		return identities;
	}

	/** A saved wish, as HLWish reads it, with its steps. */
	public JSONObject wishJson(Wish wish) throws JSONException {
		return new JSONObject()
				.put("_id", wish.id)
				.put("name", wish.name)
				.put("coverURL", wish.coverURL)
				.put("steps", wish.steps);
	}

	/** An interest, as Interest reads it. */
	public JSONObject interestJson(Interest interest) throws JSONException {
		return new JSONObject()
				.put("_id", interest.id)
				.put("name", interest.name)
				.put("avatarURL", interest.avatarURL)
				.put("claimed", interest.ownerId != null);
	}

	/** A post as Post reads it, for the identity viewing it (null: a guest). */
	public JSONObject postJson(Post post, String viewerId) throws JSONException {
		int hearts = 0, given = 0;
		boolean commented = false, shared = false;
		for (Interaction heart : post.hearts) {
			hearts += heart.count;
			given += heart.userId.equals(viewerId) ? heart.count : 0;
		}
		for (Interaction comment : post.comments)
			commented |= comment.userId.equals(viewerId);
		for (Interaction share : post.shares)
			shared |= share.userId.equals(viewerId);
		JSONArray lists = new JSONArray(), tags = new JSONArray();
		if (getUser(viewerId) != null)
			for (Map.Entry<String, List<String>> list : getUser(viewerId).lists.entrySet())
				if (list.getValue().contains(post.id))
					lists.put(list.getKey());
		for (String tag : post.tags)
			tags.put(new JSONObject().put("_id", tag).put("name", nameOf(tag)).put("avatarURL", avatarOf(tag))
					.put("interest", getInterest(tag) != null));
		return new JSONObject()
				.put("_id", post.id)
				.put("type", post.type)
				.put("content", post.content)
				.put("caption", post.caption)
				.put("webLink", post.webLink)
				.put("author", nameOf(post.authorId))
				.put("authorId", post.authorId)
				.put("authorUrl", avatarOf(post.authorId))
				.put("creationDate", post.creationDate)
				.put("interest", getInterest(post.authorId) != null)
				.put("editable", post.authorId.equals(viewerId))
				.put("youFollow", follows(viewerId, post.authorId))
				.put("canCommentPost", viewerId != null)
				.put("showHeartsSharesDetails", viewerId != null)
				.put("countHeartsPost", hearts)
				.put("countHeartsUser", getHearts(post.authorId))
				.put("countComments", post.comments.size())
				.put("countShares", post.shares.size())
				.put("heartsLeft", viewerId != null ? HEARTS_PER_POST - given : null)
				.put("youLeftComments", commented)
				.put("youDidShares", shared)
				.put("lists", lists)
				.put("tags", tags);
	}

	/**
	 * Hearts, a comment or a share, as InteractionHeart, InteractionComment and InteractionShare read
	 * them; totHearts are the hearts of the comment's author.
	 */
	public JSONObject interactionJson(Interaction item, String viewerId) throws JSONException {
		return new JSONObject()
				.put("_id", item.id)
				.put("author", nameOf(item.userId))
				.put("authorId", item.userId)
				.put("authorUrl", avatarOf(item.userId))
				.put("creationDate", item.date)
				.put("count", item.count)
				.put("message", item.message)
				.put("level", item.parentId != null ? 1 : 0)
				.put("parentCommentID", item.parentId)
				.put("totHearts", getHearts(item.userId))
				.put("youLiked", item.hearts.contains(viewerId));
	}

	public JSONObject notificationJson(Notification notification) throws JSONException {
		return new JSONObject()
				.put("_id", notification.id)
				.put("type", notification.type)
				.put("name", nameOf(notification.fromId))
				.put("avatarURL", avatarOf(notification.fromId))
				.put("text", notification.text)
				.put("date", notification.date)
				.put("read", notification.read)
				.put("request", notification.status != null)
				.put("status", notification.status)
				.put("postID", notification.postId);
	}
}
