/*
 * Stand-in for the app's server: its in-memory data. Accounts (e-mail, password, name, id),
 * interests (with their H-codes and owners), the circles of each user, the languages offered, and
 * what the requests leave behind (legacy contact requests, password resets, call tokens, uploads).
 * Tests add data with the plain methods here (addUser, addInterest, addFriends, ...).
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	/** The circle every friend is in; other circles ("Family", ...) hold some of them. */
	public static final String INNER_CIRCLE = "Inner circle";

	public static class Account {
		public final String id;
		public String email;
		public String password;
		public String name;
		public String avatarURL;
		public long signupDate;
		public String pushToken;
		public final List<String> interests = new ArrayList<>();
		public final Map<String, List<String>> circles = new LinkedHashMap<>();
		public final List<String> legacyContactRequests = new ArrayList<>();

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

		Interest(String id) {
			this.id = id;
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

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Interest> interests = new LinkedHashMap<>();
	private final List<String> languages = new ArrayList<>(
			Arrays.asList("English", "Español", "Français", "Deutsch", "Italiano", "Srpski"));
	private final Map<String, String> passwordResets = new HashMap<>();
	private final Map<String, String> callTokens = new HashMap<>();
	private final Map<String, Media> media = new HashMap<>();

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
			if (account.email.equalsIgnoreCase(email))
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
					.put("interest", true));
		return identities;
	}

	/** An interest, as Interest reads it. */
	public JSONObject interestJson(Interest interest) throws JSONException {
		return new JSONObject()
				.put("_id", interest.id)
				.put("name", interest.name)
				.put("avatarURL", interest.avatarURL)
				.put("claimed", interest.ownerId != null);
	}
}
