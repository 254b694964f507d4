/*
 * Stand-in for the app's server: the wishes. The wizard's steps 1600, the wish e-mail 1606, the
 * caller ID verification 1607 (a code to type on the phone, see Store.confirmCallerId) and 1608
 * (whether it was), saving a wish 1610, the saved wishes 1612 and deleting one 1614.
 * Errors: 3999 bad request.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.AccountHandlers.required;
import static server.AccountHandlers.user;

public class WishHandlers {

	/**
	 * The wizard: the step each element leads to, as {element ids, title, subtitle, items...}. An
	 * item is "id|name|next step" (no next step: the wish is complete), or "@friends|id" / "@interests|id"
	 * for one item per inner circle member / followed interest.
	 */
	static final String[][] STEPS = {
			{"root", "Your wish", "What should happen when you are gone?", "post|Leave a post|CREATE_POST",
					"email|Send an e-mail|SEND_EMAIL", "call|Call a friend|VERIFY_PHONE",
					"share|Share my posts|FILTER", "interest|Support an interest|SEARCH_INTERESTS"},
			{"post", "Your post", "Write what your friends will read", "post_written|When?|LIST"},
			{"post_written share_all share_words", "When?", "Choose when it happens",
					"on_date|On a date|DATE_SELECTOR_SPECIFIC", "at_once|As soon as possible|RECIPIENTS"},
			{"on_date", "The date", "Choose the year and the time", "date_chosen|Recipients|RECIPIENTS"},
			{"share", "Your posts", "Which posts are shared?", "share_all|All my posts|LIST",
					"share_words|The posts with these words|LIST"},
			{"at_once date_chosen", "Recipients", "Who will receive it?", "@friends|recipients"},
			{"email", "Your e-mail", "Write the e-mail to send", "email_written|Send the e-mail"},
			{"call", "Your phone", "Call the number shown and type the code",
					"caller_verified|Whom to call?|SEARCH_INNER_CIRCLE"},
			{"caller_verified", "Whom to call?", "Choose the friend to call", "@friends|call_friend"},
			{"interest", "Interests", "Choose the interest to support", "@interests|supported_interest"},
	};

	static void register(final StandInServer server) {
		final Store store = server.getStore();

		// the step that the element chosen last leads to
		server.addHandler(1600, (session, params) -> {
			Store.Account account = user(store, params);
			JSONObject element = params.optJSONObject("element");
			String id = element != null ? element.optString("_id", "root") : "root";
			for (String[] step : STEPS) {
				if (!(" " + step[0] + " ").contains(" " + id + " "))
					continue;
				JSONArray items = new JSONArray();
				for (int i = 3; i < step.length; i++) {
					String[] item = step[i].split("\\|");
					if (item[0].equals("@friends"))
						for (Store.Account member : store.getCircle(account.id, Store.INNER_CIRCLE))
							items.put(Store.json("_id", item[1], "name", member.name, "avatarURL", member.avatarURL,
									"friendID", member.id));
					else if (item[0].equals("@interests"))
						for (String interestId : account.interests) {
							Store.Interest interest = store.getInterest(interestId);
							items.put(Store.json("_id", item[1], "name", interest.name, "avatarURL", interest.avatarURL,
									"friendID", interest.id));
						}
					else
						items.put(Store.json("_id", item[0], "name", item[1],
								"nextNavigationID", item.length > 2 ? item[2] : null));
				}
				return new JSONArray().put(Store.json("title", step[1], "subTitle", step[2], "items", items));
			}
			throw new ServerError(3999, "No wish step after " + id);
		});

		server.addHandler(1606, (session, params) -> {
			JSONObject email = params.optJSONObject("email");
			if (email == null || !email.optString("to").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				throw new ServerError(3999, "The e-mail needs a recipient address");
			return new JSONArray().put(store.addRecord(1606, "userID", user(store, params).id, "email", email));
		});

		server.addHandler(1607, (session, params) -> new JSONArray().put(Store.json(
				"callerIDVerificationCode", store.makeCallerIdCode(user(store, params).id))));

		server.addHandler(1608, (session, params) -> {
			String userId = user(store, params).id;
			if (store.getCallerIdCode(userId) == null)
				throw new ServerError(3999, "No caller ID verification was started");
			return new JSONArray().put(Store.json("callerIDVerificationCode", store.getCallerIdCode(userId),
					"isValidated", store.isCallerIdValidated(userId)));
		});

		server.addHandler(1610, (session, params) -> {
			Store.Account account = user(store, params);
			Store.Wish wish = store.getWish(params.optString("wishID", null));
			if (params.has("wishID") && (wish == null || !wish.userId.equals(account.id)))
				throw new ServerError(3999, "Unknown wish");
			JSONArray steps = params.optJSONArray("steps");
			if (steps == null)
				throw new ServerError(3999, "Missing steps");
			return new JSONArray().put(store.wishJson(store.saveWish(account.id, params.optString("wishID", null),
					required(params, "name"), steps)));
		});

		server.addHandler(1612, (session, params) -> {
			JSONArray wishes = new JSONArray();
			for (Store.Wish wish : store.getWishes(user(store, params).id))
				wishes.put(store.wishJson(wish));
			return wishes;
		});

		server.addHandler(1614, (session, params) -> {
			Store.Wish wish = store.getWish(required(params, "wishID"));
			if (wish == null || !wish.userId.equals(session.getUserId()))
				throw new ServerError(3999, "Unknown wish");
			store.deleteWish(wish.id);
			return new JSONArray().put(Store.json("_id", wish.id));
		});
	}
}
