/*
 * Models one choice in a wizard step, filled from server JSON by Gson, with step, total and
 * selection state set locally. Equality and hashing rest on the same three fields, so two copies
 * that differ only in selection or step still match in sets and maps.
 */
package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import org.json.JSONObject;

/**
 * An element of a step of the create-a-wish wizard: an option, a friend or a recipient.
 */
public class WishListElement {

    @SerializedName("_id")
    private String id;
    private String name;
    private String avatarURL;
    private String friendID;
    /** The step the wizard goes to when the element is chosen. */
    private String nextNavigationID;
    private int step;
    private int stepsTotal;
    private boolean selected;

    public WishListElement() {}

    public WishListElement(String id) {
        this.id = id;
    }

    /**
     * Ignores this instance and returns a new one parsed from the JSON text, with the "_id" key
     * mapped to id.
     */
    public WishListElement deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), WishListElement.class);
    }

    public String getName() {
        return name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public String getFriendID() {
        return friendID;
    }

    /**
     * Both null and an empty string count as no next step.
     */
    public boolean hasNextNavigationID() {
        return nextNavigationID != null && !nextNavigationID.isEmpty();
    }

    public String getNextNavigationID() {
        return nextNavigationID;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setStepsTotal(int stepsTotal) {
        this.stepsTotal = stepsTotal;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Elements are the same when id, friend and name are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WishListElement)) return false;
        WishListElement other = (WishListElement) o;
        // Objects.equals treats two nulls as equal, so elements with all three fields null are
        // equal; an instance of a subclass can also match.
        return Objects.equals(id, other.id) && Objects.equals(friendID, other.friendID) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, friendID, name);
    }
}
