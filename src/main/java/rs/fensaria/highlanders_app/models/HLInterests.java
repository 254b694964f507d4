/*
 * Keeps one shared instance with three lists filled from server replies: the user's interests, the
 * featured interests and the categories. Each setter clears its list and adds one parsed object
 * per array element, so a reply replaces what was kept; the getters return the live lists, not
 * copies.
 */
package rs.fensaria.highlanders_app.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The interests the app has received: those a user follows, and the featured interests and the
 * categories to choose new ones from.
 */
public class HLInterests {

    private static HLInterests instance;

    private final List<Interest> interests = new ArrayList<>();
    private final List<Interest> featuredInterests = new ArrayList<>();
    private final List<InterestCategory> categories = new ArrayList<>();

    /**
     * Created on first call; later calls return the same object, so every screen sees the same
     * lists.
     */
    public static HLInterests getInstance() {
        if (instance == null) {
            instance = new HLInterests();
        }
        return instance;
    }

    /**
     * Replaces the interests with those of the server reply for the given user.
     */
    public void setInterests(JSONArray data, String userId) throws JSONException {
        // Cleared before parsing, so if getJSONObject throws partway, only the elements before the
        // failure are kept.
        interests.clear();
        for (int i = 0; i < data.length(); i++) {
            interests.add(new Interest().deserializeToClass(data.getJSONObject(i)));
        }
    }

    public List<Interest> getInterests() {
        return interests;
    }

    public List<Interest> getSortedInterests() {
        // Sorts a copy in the elements' natural order, leaving the received order unchanged.
        List<Interest> sorted = new ArrayList<>(interests);
        Collections.sort(sorted);
        return sorted;
    }

    public void removeInterest(String id) {
        // Walking backwards keeps the indexes still to visit valid after a removal, so every
        // matching entry goes.
        for (int i = interests.size() - 1; i >= 0; i--) {
            if (interests.get(i).getId().equals(id)) interests.remove(i);
        }
    }

    public void setFeaturedInterests(JSONArray data) throws JSONException {
        featuredInterests.clear();
        for (int i = 0; i < data.length(); i++) {
            featuredInterests.add(new Interest().deserializeToClass(data.getJSONObject(i)));
        }
    }

    public List<Interest> getFeaturedInterests() {
        return featuredInterests;
    }

    public void setGeneralCategories(JSONArray data) throws JSONException {
        categories.clear();
        for (int i = 0; i < data.length(); i++) {
            categories.add(new InterestCategory().deserializeToClass(data.getJSONObject(i)));
        }
    }

    public List<InterestCategory> getCategories() {
        return categories;
    }
}
