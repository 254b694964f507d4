/*
 * Models an interest that is stored in Realm and parsed from server JSON with Gson, with its
 * categories kept as a Realm list. Sorting compares names without regard to case.
 */
package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An interest (a page users follow), ordered by name.
 */
public class Interest extends RealmObject implements Comparable<Interest> {

    @SerializedName("_id")
    private String id;
    private String name;
    private String avatarURL;
    /** The interest is run by its owner. */
    private boolean claimed;
    /**
     * Starts as an empty list rather than null, so callers can iterate it when the JSON has no
     * categories key.
     */
    private RealmList<InterestCategory> categories = new RealmList<>();

    public Interest deserializeToClass(JSONObject json) {
        // Returns a fresh object built from the JSON text; this instance is not filled.
        return new Gson().fromJson(json.toString(), Interest.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public RealmList<InterestCategory> getCategories() {
        return categories;
    }

    @Override
    public int compareTo(Interest other) {
        // String.valueOf turns a null name into the text "null", so an unnamed interest sorts as
        // if it had that name, e.g. after "nuclear" and before "nuts". The other interest itself
        // must not be null.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }
}
