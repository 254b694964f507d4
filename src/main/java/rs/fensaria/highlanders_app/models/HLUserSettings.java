package rs.fensaria.highlanders_app.models;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The settings of the signed-in user, stored with the user.
 */
public class HLUserSettings extends RealmObject {

    /**
     * Null when the user has no preferred interest.
     */
    private Interest preferredInterest;
    /** The post visibility entry chosen. */
    private int rawPostVisibility;
    /** The ids of the users or circles the posts are visible to. */
    private RealmList<String> values = new RealmList<>();
    /**
     * On by default, so a settings object created here allows autoplay until it is changed.
     */
    private boolean feedAutoplay = true;

    public boolean hasPreferredInterest() {
        return preferredInterest != null;
    }

    public Interest getPreferredInterest() {
        return preferredInterest;
    }

    public void setPreferredInterest(Interest preferredInterest) {
        this.preferredInterest = preferredInterest;
    }

    public void setRawPostVisibility(int rawPostVisibility) {
        this.rawPostVisibility = rawPostVisibility;
    }

    public RealmList<String> getValues() {
        return values;
    }

    public void setValues(RealmList<String> values) {
        this.values = values;
    }

    public boolean isFeedAutoplay() {
        return feedAutoplay;
    }
}
