/*
 * Stand-in for the app's server: the requests of the start and log-in chain. Log-in 1001, log-out
 * 1002, push token 1004, sign-up 1000, H-code 1006, password reset 1007, languages 1510, identities
 * 1420, circle users 1200, search 4000, legacy contact 1700.
 * Errors: 3000 e-mail taken, 3001 bad e-mail, 3002 bad password (sign-up); 3003 wrong password,
 * 3004 unknown e-mail (log-in); 3014 unknown H-code; 3015 unknown e-mail (reset); 3999 bad request.
 */
package server;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers one handler per request code on the server; each reads its JSON parameters, looks up
 * or changes accounts in the server's shared Store, and answers with a JSON array or throws a
 * ServerError whose code the app sees. Most handlers find the calling account by the userID
 * parameter rather than by the session, and the list handlers cut their answers into pages of
 * PAGE_SIZE.
 */
public class AccountHandlers {

	/** Items per page of a list; the app asks for more while a page comes back full. */
	static final int PAGE_SIZE = 20;

	static void register(final StandInServer server) {
		final Store store = server.getStore();

		server.addHandler(1001, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				Store.Account account = store.findUserByEmail(required(params, "email"));
				if (account == null)
					throw new ServerError(3004, "No account is registered with this e-mail");
				if (!account.password.equals(params.optString("password")))
					throw new ServerError(3003, "Wrong password");
				session.setUserId(account.id);
				return new JSONArray().put(store.userJson(account));
			}
		});

		server.addHandler(1002, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError {
				if (user(store, params).id.equals(session.getUserId()))
					session.setUserId(null);
				return new JSONArray();
			}
		});

		server.addHandler(1004, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError {
				user(store, params).pushToken = required(params, "token");
				return new JSONArray();
			}
		});

		server.addHandler(1000, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				String email = required(params, "email");
				String password = params.optString("password");
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					throw new ServerError(3001, "The e-mail address is not valid");
				if (password.length() < 6)
					throw new ServerError(3002, "The password needs at least 6 characters");
				if (store.findUserByEmail(email) != null)
					throw new ServerError(3000, "An account with this e-mail already exists");
				Store.Interest interest = null;
				if (params.has("hcode")) {
					interest = store.findInterestByHcode(params.getString("hcode"));
					if (interest == null)
						throw new ServerError(3014, "The H-code is not valid");
				}

				Store.Account account = store.addUser(email, password, params.optString("userName", email));
				if (params.has("signupDate"))
					account.signupDate = params.getLong("signupDate");
				if (interest != null)
					account.interests.add(interest.id);
				return new JSONArray().put(store.userJson(account));
			}
		});

		server.addHandler(1006, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				Store.Interest interest = store.findInterestByHcode(required(params, "hcode"));
				if (interest == null)
					throw new ServerError(3014, "The H-code is not valid");
				return new JSONArray().put(store.interestJson(interest));
			}
		});

		server.addHandler(1007, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				Store.Account account = store.findUserByEmail(required(params, "email"));
				if (account == null)
					throw new ServerError(3015, "No account is registered with this e-mail");
				store.addPasswordReset(account);
				return new JSONArray();
			}
		});

		server.addHandler(1510, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws JSONException {
				return new JSONArray().put(new JSONObject().put("languages", new JSONArray(store.getLanguages())));
			}
		});

		server.addHandler(1420, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				return store.identitiesJson(user(store, params));
			}
		});

		server.addHandler(1200, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				Store.Account account = user(store, params);
				String name = params.optString("name", null);
				int page = params.optInt("page", 1);
				JSONArray lists = new JSONArray();
				// no name: every circle of the user
				for (String circle : name != null ? Collections.singletonList(name) : account.circles.keySet()) {
					List<Store.Account> members = store.getCircle(account.id, circle);
					if (members == null)
						throw new ServerError(3999, "No circle " + circle);
					JSONArray users = new JSONArray();
					for (Store.Account member : page(members, page))
						users.put(store.genericUserJson(member));
					lists.put(new JSONObject().put("name", circle).put("nameToDisplay", circle).put("users", users)
							.put("moreData", members.size() > Math.max(page, 1) * PAGE_SIZE));
				}
				return new JSONArray().put(new JSONObject().put("lists", lists));
			}
		});

		server.addHandler(4000, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				Store.Account account = user(store, params);
				String type = params.optString("type");
				if (!type.equals("INNER_CIRCLE"))
					throw new ServerError(3999, "Search of " + type + " is not served");
				// within the circle the search was opened for (filter), else the inner circle
				String circle = params.optString("filter", Store.INNER_CIRCLE);
				List<Store.Account> candidates = store.getCircle(account.id, circle);
				if (candidates == null)
					throw new ServerError(3999, "No circle " + circle);

				String query = params.optString("query").toLowerCase(Locale.ROOT);
				candidates.removeIf(other -> other == account || !other.name.toLowerCase(Locale.ROOT).contains(query));
				JSONArray users = new JSONArray();
				for (Store.Account other : page(candidates, params.optInt("page", 1)))
					users.put(store.genericUserJson(other));
				return users;
			}
		});

		server.addHandler(1700, new Handler() {
			@Override
			public JSONArray handle(Session session, JSONObject params) throws ServerError, JSONException {
				Store.Account account = user(store, params);
				Store.Account contact = store.getUser(required(params, "contactID"));
				if (contact == null || !store.getCircle(account.id, Store.INNER_CIRCLE).contains(contact))
					throw new ServerError(3999, "The legacy contact must be in the inner circle");
				contact.legacyContactRequests.add(account.id);
				return new JSONArray().put(new JSONObject().put("contactID", contact.id));
			}
		});
	}

	static String required(JSONObject params, String name) throws ServerError {
		String value = params.optString(name, null);
		if (value == null || value.isEmpty())
			throw new ServerError(3999, "Missing " + name);
		return value;
	}

	/** The account named by the request's userID. */
	static Store.Account user(Store store, JSONObject params) throws ServerError {
		Store.Account account = store.getUser(required(params, "userID"));
		if (account == null)
			throw new ServerError(3999, "Unknown user");
		return account;
	}

	/** Page 1, 2, ... of the items; page -1 or 0 is the first. */
	static <T> List<T> page(List<T> items, int page) {
		int from = Math.max(page - 1, 0) * PAGE_SIZE;
		return items.subList(Math.min(from, items.size()), Math.min(from + PAGE_SIZE, items.size()));
	}
}
