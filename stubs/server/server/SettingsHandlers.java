/*
 * Stand-in for the app's server: the settings requests. Settings set 1809 (the payload of an entry),
 * post visibility choices 1810 (inner circle users) and 1811 (circles), account deletion 1819, help
 * entries 1820 and feedback 1821, the configuration data 1822 (what the wishes depend on), the
 * marketplaces 5000 of an identity and the redeem of its hearts 5001.
 * Errors: 3018 not enough hearts (5001); 3999 bad request.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.AccountHandlers.required;
import static server.AccountHandlers.user;

public class SettingsHandlers {

	/** The settings entry of the post visibility (PrivacyEntriesEnum.POST_VISIBILITY). */
	static final int POST_VISIBILITY = 0;

	static void register(final StandInServer server) {
		final Store store = server.getStore();
		store.addHelpElement(store.addHelpElement(null, "Account", null, null).optString("_id"),
				"How do I delete my account?", "Deleting the account",
				"Open <b>Settings &gt; Security</b> and choose <i>Delete account</i>.");
		store.addHelpElement(store.addHelpElement(null, "Wishes", null, null).optString("_id"),
				"What do wishes need?", "Wishes",
				"1,000 hearts, a legacy contact and a preferred interest.");
		store.addMarketPlace("Red Cross", "Your hearts give @VALUE to the Red Cross", "gift", 0.01, "EUR");
		store.addMarketPlace("Bank transfer", "Your hearts are worth @VALUE", "cash", 0.005, "EUR");

		server.addHandler(1809, (session, params) -> {
			JSONObject payload = params.optJSONObject("payload");
			if (payload == null)
				throw new ServerError(3999, "Missing payload");
			user(store, params).settings.put(params.getInt("entry"), payload);
			return new JSONArray().put(payload);
		});

		Handler selectionList = (session, params) -> {
			Store.Account account = user(store, params);
			boolean circles = "ONLY_SELECTED_CIRCLES".equals(params.optString("visibility"));
			JSONObject setting = account.settings.get(POST_VISIBILITY);
			JSONArray chosen = setting != null && setting.optInt("value") == (circles ? 1 : 0) ?
					setting.optJSONArray("values") : null;
			JSONArray items = new JSONArray();
			if (circles) {
				for (String name : account.circles.keySet())
					items.put(Store.json("name", name, "selected", has(chosen, name)));
			} else {
				for (Store.Account member : store.getCircle(account.id, Store.INNER_CIRCLE))
					items.put(Store.json("userID", member.id, "avatarURL", member.avatarURL, "name", member.name,
							"selected", has(chosen, member.id)));
			}
			return items;
		};
		server.addHandler(1810, selectionList);
		server.addHandler(1811, selectionList);

		server.addHandler(1819, (session, params) -> {
			Store.Account account = user(store, params);
			store.deleteUser(account);
			store.addRecord(1819, "userID", account.id, "reason", params.opt("reason"));
			session.setUserId(null);
			return new JSONArray().put(Store.json("_id", account.id));
		});

		// the root's entries, a group's entries, or an entry itself (the one with a text)
		server.addHandler(1820, (session, params) -> {
			String id = params.optString("helpElementID", null);
			JSONArray items = new JSONArray();
			for (JSONObject element : store.getHelpElements())
				if (element.optString("_id").equals(id) && element.has("text")
						|| (id == null ? !element.has("parentID") : id.equals(element.optString("parentID"))))
					items.put(element);
			if (id != null && items.length() == 0)
				throw new ServerError(3999, "Unknown help element " + id);
			return new JSONArray().put(Store.json("_id", id, "items", items));
		});

		server.addHandler(1821, (session, params) -> new JSONArray().put(store.addRecord(1821,
				"userID", user(store, params).id, "helpElementID", params.opt("helpElementID"),
				"actionType", params.opt("actionType"), "email", params.opt("email"),
				"feedback", params.opt("feedback"))));

		server.addHandler(1822, (session, params) -> {
			Store.Account account = user(store, params);
			boolean legacy = account.legacyContactId != null;
			return new JSONArray().put(Store.json("totHearts", store.getHearts(account.id), "hasLegacyContact", legacy,
					"canRequestLegacyContact", !legacy && !store.hasPendingLegacyRequest(account.id),
					"hasAPreferredInterest", account.preferredInterestId != null));
		});

		server.addHandler(5000, (session, params) -> {
			int hearts = store.getHearts(identity(store, params));
			JSONArray places = new JSONArray();
			for (JSONObject place : store.getMarketPlaces())
				places.put(new JSONObject(place.toString())
						.put("moneyConverted", hearts * place.getDouble("conversionRate")));
			return places;
		});

		server.addHandler(5001, (session, params) -> {
			String identityId = identity(store, params);
			JSONObject place = null;
			for (JSONObject candidate : store.getMarketPlaces())
				if (candidate.optString("_id").equals(params.optString("marketPlaceID")))
					place = candidate;
			if (place == null)
				throw new ServerError(3999, "Unknown marketplace");
			long amount = params.optLong("amount");
			int hearts = store.getHearts(identityId);
			if (amount <= 0 || amount > hearts)
				throw new ServerError(3018, "You can redeem up to " + hearts + " hearts");
			store.addHearts(identityId, (int) -amount);
			return new JSONArray().put(store.addRecord(5001, "identityID", identityId,
					"marketPlaceID", place.getString("_id"), "amount", amount,
					"money", amount * place.getDouble("conversionRate")));
		});
	}

	/** The user or interest named by the request's identityID. */
	static String identity(Store store, JSONObject params) throws ServerError {
		String id = required(params, "identityID");
		if (store.getUser(id) == null && store.getInterest(id) == null)
			throw new ServerError(3999, "Unknown identity");
		return id;
	}

	static boolean has(JSONArray values, String value) {
		for (int i = 0; values != null && i < values.length(); i++)
			if (value.equals(values.optString(i)))
				return true;
		return false;
	}
}
