package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A user the signed-in user may relate to as family, with the relationships allowed.
 */
public class GenericUserFamilyRels implements Serializable {

    @SerializedName("_id")
    private String id;
    private String completeName;
    private String avatarURL;
    /**
     * If the JSON has no such key, this empty list is kept, because Gson uses the class's
     * no-argument constructor.
     */
    private List<FamilyRelationship> allowedFamilyRels = new ArrayList<>();

    /**
     * @return the user of the JSON, or null when it has no id
     */
    public GenericUserFamilyRels deserializeComplete(JSONObject json) {
        // Gson builds a new object; the one this is called on stays unchanged.
        GenericUserFamilyRels user = new Gson().fromJson(json.toString(), GenericUserFamilyRels.class);
        // An object without "_id" yields null, so callers have to check the result.
        return user.id != null ? user : null;
    }

    public String getId() {
        return id;
    }

    public String getCompleteName() {
        return completeName;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public boolean hasAllowedRelationships() {
        return !allowedFamilyRels.isEmpty();
    }

    public List<FamilyRelationship> getAllowedFamilyRels() {
        return allowedFamilyRels;
    }
}
