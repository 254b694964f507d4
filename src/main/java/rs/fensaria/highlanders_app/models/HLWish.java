/*
 * Holds a saved wish parsed from server JSON with Gson. Equality and hash code depend only on the
 * _id, so a wish with no id is not equal to any wish, not even itself.
 */
package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A wish the user saved.
 */
public class HLWish {

    @SerializedName("_id")
    private String id;
    private String name;
    private String coverURL;

    public HLWish deserializeToClass(JSONObject json) {
        // Builds and returns a new instance from the JSON text and leaves this one unchanged.
        // Fields absent from the JSON stay null.
        return new Gson().fromJson(json.toString(), HLWish.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverURL() {
        return coverURL;
    }

    /**
     * Wishes are the same when they have the same id.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof HLWish && id != null && id.equals(((HLWish) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which agrees with equals.
        return id != null ? id.hashCode() : 0;
    }
}
