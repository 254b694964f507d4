/*
 * Stand-in for the app's server: profiles, follows, interests and family relations. Profile 1400,
 * follow/unfollow a user or interest 1506, interest followers 1504, featured interests and
 * categories 1406, the interests a user follows 1408, interests of a category 1508, similar
 * interests (sharing a category) 1503, family relations 1417 (the inner circle with the
 * relationships allowed), a family relation 1003 (a request to the member), search 4000 of
 * INTERESTS (by category; INNER_CIRCLE goes on to AccountHandlers). Lists are paged by 20.
 * Errors: 3999 bad request (unknown user, interest, member or relationship).
 */
package server;

import static server.AccountHandlers.page;
import static server.AccountHandlers.required;
import static server.AccountHandlers.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHandlers {

	/** Featured interests the app shows at most. */
	static final int FEATURED = 7;

	static void register(final StandInServer server) {
		final Store store = server.getStore();

		server.addHandler(1400, (session, params) -> {
			String id = required(params, "profileID");
			if (store.nameOf(id) == null)
				throw new ServerError(3999, "Unknown profile");
			int posts = 0;
			for (Store.Post post : store.getPosts())
				posts += post.authorId.equals(id) && !post.wish ? 1 : 0;
			return new JSONArray().put(new JSONObject()
					.put("_id", id)
					.put("name", store.nameOf(id))
					.put("avatarURL", store.avatarOf(id))
					.put("followers", store.getFollowers(id).size())
					.put("following", store.follows(params.optString("userID"), id))
					.put("posts", posts));
		});

		server.addHandler(1506, (session, params) -> {
			Store.Account account = user(store, params);
			String targetId = required(params, "targetID");
			Store.Interest interest = store.getInterest(targetId);
			if (store.nameOf(targetId) == null)
				throw new ServerError(3999, "Unknown user or interest");
			List<String> followed = interest != null ? account.interests : account.following;
			followed.remove(targetId);
			if (params.optBoolean("follow")) {
				followed.add(targetId);
				store.notify(targetId, account.id, "FOLLOW", "started following " + (interest != null ? interest.name : "you"), null);
			}
			return new JSONArray().put(new JSONObject().put("intID", targetId));
		});

		server.addHandler(1504, (session, params) -> {
			Store.Interest interest = interest(store, params.optString("interestID"));
			JSONArray users = new JSONArray();
			for (Store.Account follower : page(store.getFollowers(interest.id), params.optInt("page", 1)))
				users.put(store.genericUserJson(follower));
			return new JSONArray().put(new JSONObject().put("caption", "Followers of " + interest.name).put("items", users));
		});

		server.addHandler(1406, (session, params) -> {
			List<Store.Interest> featured = store.getInterests();
			featured.sort((a, b) -> store.getFollowers(b.id).size() - store.getFollowers(a.id).size());
			JSONArray categories = new JSONArray();
			for (Store.Category category : store.getCategories())
				categories.put(categoryJson(category));
			return new JSONArray().put(new JSONObject()
					.put("imgs", interestsJson(store, featured.subList(0, Math.min(FEATURED, featured.size()))))
					.put("categories", categories));
		});

		server.addHandler(1408, (session, params) -> {
			List<Store.Interest> interests = new ArrayList<>();
			for (String id : user(store, params).interests)
				interests.add(store.getInterest(id));
			return interestsJson(store, interests);
		});

		server.addHandler(1508, (session, params) -> {
			String categoryId = required(params, "categoryID");
			List<Store.Interest> interests = store.getInterests();
			interests.removeIf(interest -> !interest.categories.contains(categoryId));
			return interestsJson(store, page(interests, params.optInt("page", 1)));
		});

		server.addHandler(1503, (session, params) -> {
			Store.Interest similarTo = interest(store, params.optString("interestID"));
			List<Store.Interest> interests = store.getInterests();
			interests.removeIf(interest -> interest == similarTo || Collections.disjoint(interest.categories, similarTo.categories));
			return new JSONArray().put(new JSONObject().put("imgs", interestsJson(store, interests)));
		});

		server.addHandler(1417, (session, params) -> {
			JSONArray allowed = new JSONArray(), members = new JSONArray();
			for (String id : store.relationships.keySet())
				allowed.put(new JSONObject().put("_id", id).put("name", store.relationships.get(id)));
			for (Store.Account member : store.getCircle(user(store, params).id, Store.INNER_CIRCLE))
				members.put(store.genericUserJson(member).put("allowedFamilyRels", allowed));
			return members;
		});

		server.addHandler(1003, (session, params) -> {
			Store.Account account = user(store, params);
			String memberId = required(params, "memberID"), relationshipId = required(params, "relationshipID");
			if (!account.circles.get(Store.INNER_CIRCLE).contains(memberId) || !store.relationships.containsKey(relationshipId))
				throw new ServerError(3999, "Unknown member or relationship");
			account.relations.put(memberId, relationshipId);
			store.notify(memberId, account.id, "REQUEST", "named you as " + store.relationships.get(relationshipId), null).status = "PENDING";
			return new JSONArray();
		});

		final Handler circleSearch = server.getHandler(4000);
		server.addHandler(4000, (session, params) -> params.optString("type").equals("INTERESTS") ?
				searchInterests(store, params) : circleSearch.handle(session, params));
	}

	/**
	 * A page of the interests found by name, as [{category name: {_id, name, sortOrder, interests}}];
	 * none on the first page: [].
	 */
	private static JSONArray searchInterests(Store store, JSONObject params) throws JSONException {
		List<Store.Interest> found = store.findInterestsByName(params.optString("query"));
		found.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
		JSONObject categories = new JSONObject();
		for (Store.Interest interest : page(found, params.optInt("page", 1))) {
			boolean listed = false;
			for (Store.Category category : store.getCategories())
				if (interest.categories.contains(category.id))
					listed = add(categories, categoryJson(category), store.interestJson(interest));
			if (!listed)
				add(categories, new JSONObject().put("name", "Other").put("sortOrder", Integer.MAX_VALUE), store.interestJson(interest));
		}
		return categories.length() == 0 && params.optInt("page", 1) <= 1 ? new JSONArray() : new JSONArray().put(categories);
	}

	private static boolean add(JSONObject categories, JSONObject category, JSONObject interest) throws JSONException {
		String name = category.getString("name");
		if (!categories.has(name))
			categories.put(name, category.put("interests", new JSONArray()));
		categories.getJSONObject(name).getJSONArray("interests").put(interest);
		return true;
	}

	private static Store.Interest interest(Store store, String id) throws ServerError {
		Store.Interest interest = store.getInterest(id);
		if (interest == null)
			throw new ServerError(3999, "Unknown interest");
		return interest;
	}

	private static JSONArray interestsJson(Store store, List<Store.Interest> interests) throws JSONException {
		JSONArray array = new JSONArray();
		for (Store.Interest interest : interests)
			array.put(store.interestJson(interest));
		return array;
	}

	private static JSONObject categoryJson(Store.Category category) throws JSONException {
		return new JSONObject().put("_id", category.id).put("name", category.name).put("sortOrder", category.sortOrder);
	}
}
