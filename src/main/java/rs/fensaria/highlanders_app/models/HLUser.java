package rs.fensaria.highlanders_app.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;

/**
 * The one user of the app, stored in Realm: the signed-in user, filled from the server JSON after
 * log-in, or an empty user for a guest. The user may act as one of its identities (an interest);
 * the id, name and avatar are then the identity's, and the user's own are the "user" ones.
 * <p>
 * It implements RealmModel rather than extending RealmObject, because {@link #isValid()} tells a
 * signed-in user here; whether the object is still usable in Realm is RealmObject.isValid(user).
 */
@RealmClass
public class HLUser implements RealmModel {

    /**
     * Gson reads it from "_id". As the primary key, it lets copyToRealmOrUpdate replace a stored
     * user with the same id.
     */
    @PrimaryKey
    @SerializedName("_id")
    private String userId;
    private String completeName;
    private String avatarURL;
    private String email;
    private String phoneNumber;

    /**
     * Gson keeps these initial lists for keys absent from the JSON, so those lists are empty
     * rather than null.
     */
    private RealmList<HLIdentity> identities = new RealmList<>();
    /** The identity acted as, null when acting as the user. */
    private String selectedIdentityId;
    private HLIdentity selectedIdentity;
    private RealmList<String> selectedFeedFilters = new RealmList<>();

    private HLUserSettings settings;
    /** Names of the user's lists of posts. */
    private RealmList<String> folders = new RealmList<>();
    private RealmList<FamilyRelationship> familyRelationships = new RealmList<>();
    /** Ids of the users the user verifies the log-in with. */
    private RealmList<String> twoStepVerificationContacts = new RealmList<>();
    /** The languages chosen in SelectLanguageActivity. */
    private RealmList<String> languages = new RealmList<>();

    /* configuration data the wishes depend on */
    private int totHearts;
    private boolean hasLegacyContact;
    private boolean canRequestLegacyContact;
    private boolean hasAPreferredInterest;

    /**
     * @return a user filled from the server JSON, unmanaged
     */
    public HLUser deserializeToClass(JSONObject json) {
        // Returns a new object; this one is not changed.
        return new Gson().fromJson(json.toString(), HLUser.class);
    }

    /**
     * Stores this user as the one user of the app, in place of any other.
     */
    public void write(Realm realm) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                // Deleting first keeps at most one user stored, even when the ids differ.
                r.delete(HLUser.class);
                r.copyToRealmOrUpdate(HLUser.this);
            }
        });
    }

    /**
     * @return the stored user, or this one when none is stored
     */
    public HLUser readUser(Realm realm) {
        // A stored user comes back managed, so change it only inside a Realm transaction.
        HLUser user = realm.where(HLUser.class).findFirst();
        return user != null ? user : this;
    }

    /**
     * @return whether this is a signed-in user (a guest has no id)
     */
    public boolean isValid() {
        // An empty id counts as a guest too.
        return userId != null && !userId.isEmpty();
    }

    public boolean isActingAsInterest() {
        return selectedIdentityId != null;
    }

    public ProfileNavigation.RelationType getProfileType() {
        return isActingAsInterest() ? ProfileNavigation.RelationType.INTEREST_ME : ProfileNavigation.RelationType.ME;
    }

    /**
     * @return the id of the identity acted as
     */
    public String getId() {
        // While acting as an identity this is the identity's id; getUserId gives the user's own.
        return isActingAsInterest() ? selectedIdentityId : userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCompleteName() {
        // With an identity id but no identity object, the user's own name is given.
        return isActingAsInterest() && selectedIdentity != null ? selectedIdentity.getName() : completeName;
    }

    public String getUserCompleteName() {
        return completeName;
    }

    public String getAvatarURL() {
        return isActingAsInterest() && selectedIdentity != null ? selectedIdentity.getAvatarURL() : avatarURL;
    }

    public String getUserAvatarURL() {
        return avatarURL;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /* +++ IDENTITIES +++ */

    public RealmList<HLIdentity> getIdentities() {
        return identities;
    }

    /**
     * Replaces the identities with those of the server reply.
     */
    public void setIdentities(JSONArray data) {
        // On a stored user, this must run inside a Realm transaction.
        identities.clear();
        Gson gson = new Gson();
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            if (json != null) identities.add(gson.fromJson(json.toString(), HLIdentity.class));
        }
    }

    public List<HLIdentity> getNonProfitIdentities() {
        List<HLIdentity> nonProfit = new ArrayList<>();
        for (HLIdentity identity : identities)
            if (identity.isNonProfit()) nonProfit.add(identity);
        return nonProfit;
    }

    public void setSelectedIdentityId(String selectedIdentityId) {
        this.selectedIdentityId = selectedIdentityId;
    }

    public void setSelectedIdentity(HLIdentity selectedIdentity) {
        this.selectedIdentity = selectedIdentity;
    }

    public RealmList<String> getSelectedFeedFilters() {
        return selectedFeedFilters;
    }

    public void setSelectedFeedFilters(RealmList<String> selectedFeedFilters) {
        this.selectedFeedFilters = selectedFeedFilters;
    }

    /* +++ SETTINGS AND LISTS +++ */

    public HLUserSettings getSettings() {
        return settings;
    }

    public Interest getPreferredInterest() {
        return settings != null ? settings.getPreferredInterest() : null;
    }

    public boolean feedAutoplayAllowed(Context context) {
        // With no settings, autoplay is allowed.
        return settings == null || settings.isFeedAutoplay();
    }

    public RealmList<String> getFolders() {
        return folders;
    }

    public RealmList<String> getLanguages() {
        return languages;
    }

    public RealmList<FamilyRelationship> getFamilyRelationships() {
        return familyRelationships;
    }

    public void setFamilyRelationships(RealmList<FamilyRelationship> familyRelationships) {
        this.familyRelationships = familyRelationships;
    }

    public boolean isTwoStepVerificationContact(String id) {
        return twoStepVerificationContacts.contains(id);
    }

    /* +++ WISHES +++ */

    /**
     * Keeps the configuration data of the server reply; values it lacks stay as they are.
     */
    public void saveConfigurationData(JSONObject json) {
        if (json == null) return;

        // A missing key, or one that is not a number or boolean, keeps the current value. For
        // example, {"totHearts": 1200} changes only the hearts.
        totHearts = json.optInt("totHearts", totHearts);
        hasLegacyContact = json.optBoolean("hasLegacyContact", hasLegacyContact);
        canRequestLegacyContact = json.optBoolean("canRequestLegacyContact", canRequestLegacyContact);
        hasAPreferredInterest = json.optBoolean("hasAPreferredInterest", hasAPreferredInterest);
    }

    /**
     * Wishes need 1,000 hearts.
     */
    public boolean hasEnoughHeartsForWishes() {
        // 999 hearts give false; 1,000 give true.
        return totHearts >= 1000;
    }

    public boolean hasLegacyContact() {
        return hasLegacyContact;
    }

    public boolean canRequestLegacyContact() {
        return canRequestLegacyContact;
    }

    public boolean hasAPreferredInterest() {
        return hasAPreferredInterest;
    }

    public void setHasAPreferredInterest(boolean hasAPreferredInterest) {
        this.hasAPreferredInterest = hasAPreferredInterest;
    }
}
