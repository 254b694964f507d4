package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A circle of the user (a named group of users), with (a page of) its users.
 */
public class HLCircle {

    private String name;
    private String nameToDisplay;
    /** More users than these are in the circle. */
    private boolean moreData;
    private List<HLUserGeneric> users = new ArrayList<>();
    /**
     * Never read from JSON by this class; it is false unless the reply holds it.
     */
    private boolean selected;

    public HLCircle deserializeToClass(JSONObject json) {
        // Returns a new object and leaves this one unchanged. Without "users" in the JSON, the
        // empty list is kept.
        return new Gson().fromJson(json.toString(), HLCircle.class);
    }

    public String getName() {
        return name;
    }

    public String getNameToDisplay() {
        return nameToDisplay;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    public List<HLUserGeneric> getUsers() {
        return users;
    }

    public boolean isSelected() {
        return selected;
    }
}
