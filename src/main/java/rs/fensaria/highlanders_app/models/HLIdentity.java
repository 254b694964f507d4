package rs.fensaria.highlanders_app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One of the identities the signed-in user can act as: the user or an interest the user runs.
 */
public class HLIdentity extends RealmObject implements Serializable {

    /**
     * The server's "_id" is also the Realm primary key, so no two stored identities share an id.
     */
    @PrimaryKey
    @SerializedName("_id")
    private String id;
    private String name;
    private String avatarURL;
    /**
     * True for an interest the user runs, false for the user's own identity.
     */
    private boolean interest;
    /** A non-profit identity can redeem hearts. */
    private boolean nonProfit;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public boolean isInterest() {
        return interest;
    }

    public boolean isNonProfit() {
        return nonProfit;
    }
}
