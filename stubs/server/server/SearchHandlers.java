/*
 * Stand-in for the app's server: the global search 4003. GET: one section per kind of result found,
 * [{"title", "type", "uiType", "payload"}], the payload an InterestCategory (interests by name), a
 * UsersBundle (users by name) or a PostList (posts by text, those the GLOBAL_SEARCH feed shows),
 * with the first page of the results; GET_DETAIL: one page of the interests or users.
 * Errors: 3999 bad request.
 */
package server;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static server.AccountHandlers.PAGE_SIZE;
import static server.AccountHandlers.page;
import static server.AccountHandlers.required;
import static server.AccountHandlers.user;

public class SearchHandlers {

	static void register(final StandInServer server) {
		final Store store = server.getStore();

		server.addHandler(4003, (session, params) -> {
			Store.Account account = user(store, params);
			String query = required(params, "query");
			int page = params.optInt("page", 1);
			List<Store.Interest> interests = store.findInterestsByName(query);
			List<Store.Account> users = store.findUsersByName(query, account.id);
			users.removeIf(other -> account.blocked.contains(other.id) || other.blocked.contains(account.id));
			JSONArray interestsJson = new JSONArray(), usersJson = new JSONArray(), postsJson = new JSONArray();
			for (Store.Interest interest : page(interests, page))
				interestsJson.put(store.interestJson(interest));
			for (Store.Account other : page(users, page))
				usersJson.put(store.genericUserJson(other));
			if ("GET_DETAIL".equals(params.optString("messageType")))
				switch (params.optString("searchType")) {
					case "INTERESTS":
						return interestsJson;
					case "USERS":
						return usersJson;
					default:
						throw new ServerError(3999, "No detail of " + params.optString("searchType"));
				}

			List<Store.Post> posts = FeedHandlers.feed(store, Store.json("request", "GLOBAL_SEARCH",
					"userID", account.id, "description", query));
			for (Store.Post post : page(posts, 1))
				postsJson.put(store.postJson(post, account.id));
			JSONArray sections = new JSONArray();
			if (!interests.isEmpty())
				sections.put(section("Interests", "INTERESTS", "SQUARED", Store.json("_id", "INTERESTS",
						"name", query, "nameToDisplay", "Interests", "sortOrder", 0,
						"moreData", interests.size() > PAGE_SIZE, "interests", interestsJson)));
			if (!users.isEmpty())
				sections.put(section("People", "USERS", "SQUARED", Store.json("nameToDisplay", "People",
						"sortOrder", 1, "moreData", users.size() > PAGE_SIZE, "users", usersJson)));
			if (!posts.isEmpty())
				sections.put(section("Stories", "STORIES", "CARDS", Store.json("name", query,
						"nameToDisplay", "Stories", "sortOrder", 2, "moreData", posts.size() > PAGE_SIZE,
						"posts", postsJson)));
			return sections;
		});
	}

	static JSONObject section(String title, String type, String uiType, JSONObject payload) {
		return Store.json("title", title, "type", type, "uiType", uiType, "payload", payload);
	}
}
