package rs.fensaria.highlanders_app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * A family relationship: one the user may choose for a member, and, completed, one the user has.
 */
public class FamilyRelationship extends RealmObject implements Serializable {

    /**
     * Gson maps the JSON keys "_id" and "name" onto these fields.
     */
    @SerializedName("_id")
    private String familyRelationshipID;
    @SerializedName("name")
    private String familyRelationshipName;
    /* the member, once completed */
    private String userID;
    private String completeName;
    private String avatarURL;

    public String getFamilyRelationshipID() {
        return familyRelationshipID;
    }

    public String getFamilyRelationshipName() {
        return familyRelationshipName;
    }

    /**
     * Makes this the relationship with the given member.
     */
    public void completeRelation(GenericUserFamilyRels member) {
        // Only the member fields change; the relationship's id and name stay as received. The
        // values are copied into this object's own fields.
        userID = member.getId();
        completeName = member.getCompleteName();
        avatarURL = member.getAvatarURL();
    }
}
