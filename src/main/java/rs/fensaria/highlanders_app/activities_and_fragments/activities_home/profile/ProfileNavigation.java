package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

/**
 * How the profiles opened from the app relate to the user looking at them.
 */
public class ProfileNavigation {

    public enum RelationType {
        /** The user's own profile. */
        ME,
        /** The own profile of the interest the user acts as. */
        INTEREST_ME,
        /** Another user. */
        NOT_FRIEND,
        /**
         * Interest profiles, claimed or not.
         */
        INTEREST_CLAIMED,
        INTEREST_NOT_CLAIMED
    }
}
