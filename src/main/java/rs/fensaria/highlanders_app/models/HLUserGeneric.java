package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Another user, as lists and searches show it.
 */
public class HLUserGeneric {

    /**
     * Gson reads it from "_id". Equality and hashing rely on it alone.
     */
    @SerializedName("_id")
    private String id;
    private String completeName;
    private String avatarURL;
    /** Text naming the people the user shares with the signed-in user. */
    private String sharedPeople;
    private boolean canChat;
    private boolean canAudiocall;
    private boolean canVideocall;
    private boolean selected;

    public HLUserGeneric deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), HLUserGeneric.class);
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

    public String getSharedPeople() {
        return sharedPeople;
    }

    public boolean canChat() {
        return canChat;
    }

    public boolean canAudiocall() {
        return canAudiocall;
    }

    public boolean canVideocall() {
        return canVideocall;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Users are the same when they have the same id.
     */
    @Override
    public boolean equals(Object o) {
        // A user without an id equals no other user, so such users are never matched in lists or
        // sets.
        return o instanceof HLUserGeneric && id != null && id.equals(((HLUserGeneric) o).id);
    }

    @Override
    public int hashCode() {
        // Gives 0 when there is no id, in line with equals.
        return id != null ? id.hashCode() : 0;
    }
}
