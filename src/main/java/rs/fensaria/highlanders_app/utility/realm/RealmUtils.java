package rs.fensaria.highlanders_app.utility.realm;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.Sort;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.utility.AppUtils;

/**
 * Opens, reads and closes the app's Realm.
 */
public class RealmUtils {

    public static Realm getRealmInstance() {
        return Realm.getDefaultInstance();
    }

    public static boolean isValid(Realm realm) {
        return realm != null && !realm.isClosed();
    }

    /**
     * The given Realm while it is open, else a new instance.
     */
    public static Realm checkRealm(Realm realm) {
        // When this returns a new instance, the caller owns it and has to close it; the instance
        // passed in is left as it is.
        return isValid(realm) ? realm : getRealmInstance();
    }

    public static void closeRealm(Realm realm) {
        // A null or already closed Realm is skipped, so calling this twice is harmless.
        if (isValid(realm))
            realm.close();
    }

    public static <E extends RealmModel> E findFirstByField(Realm realm, Class<E> clazz, String field, String value) {
        return realm.where(clazz).equalTo(field, value).findFirst();
    }

    public static <E extends RealmModel> RealmResults<E> readSorted(Realm realm, Class<E> clazz, String field, Sort sort) {
        return realm.where(clazz).sort(field, sort).findAll();
    }

    // The stored user

    /**
     * The given user, or the stored one when none is given.
     */
    public static HLUser readUser(Realm realm, HLUser user) {
        // The stored user is read only when no user is given.
        return user != null ? user : new HLUser().readUser(realm);
    }

    public static boolean isValidUserId(String userId) {
        return AppUtils.isStringValid(userId);
    }

    /**
     * The stored user (an empty one for a guest).
     */
    private static HLUser readStoredUser() {
        // This opens and closes its own instance, so callers need no Realm of their own.
        Realm realm = getRealmInstance();
        HLUser user = new HLUser().readUser(realm);
        closeRealm(realm);
        return user;
    }

    public static String readUserId() {
        return readStoredUser().getId();
    }

    /**
     * The given id while it is valid, else the stored user's id.
     */
    public static String checkUserId(String userId) {
        // Null and invalid ids fall back to the stored user's id, which is read from a fresh Realm
        // each time.
        return isValidUserId(userId) ? userId : readUserId();
    }

    /**
     * The given user while it is valid and has the id, else the stored user.
     */
    public static HLUser checkUser(String userId, HLUser user) {
        // A null userId never equals the user's id, so it always leads to the stored user.
        return user != null && user.isValid() && user.getId().equals(userId) ? user : readStoredUser();
    }
}
