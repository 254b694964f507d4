package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A titled group of users in the global search results.
 */
public class UsersBundle {

    private String nameToDisplay;
    private int sortOrder;
    /** More users than these are in the group. */
    private boolean moreData;
    /**
     * Starts empty, so getUsers gives an empty list rather than null when the JSON has no users.
     */
    private List<HLUserGeneric> users = new ArrayList<>();

    /**
     * Returns a new group read from the JSON; this instance is left as it was.
     */
    public UsersBundle deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), UsersBundle.class);
    }

    public String getNameToDisplay() {
        return nameToDisplay;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    public List<HLUserGeneric> getUsers() {
        return users;
    }
}
