package rs.fensaria.highlanders_app.models.enums;

/**
 * Who sees the user's posts when visibility is restricted.
 */
public enum PrivacyPostVisibilityEnum {
    /**
     * Only the restricted cases are listed here; unrestricted visibility has no constant.
     */
    ONLY_SELECTED_USERS,
    ONLY_SELECTED_CIRCLES
}
