package rs.fensaria.highlanders_app.models.enums;

/**
 * Entries of the privacy settings list, in the order of R.array.settings_privacy after its policy row.
 */
public enum PrivacyEntriesEnum {
    POST_VISIBILITY,
    BLOCKED;

    public int getValue() {
        // The value is the declaration position, so reordering the constants changes the mapping
        // to the list rows.
        return ordinal();
    }

    /**
     * @return the entry with the given value, or null when there is none
     */
    public static PrivacyEntriesEnum toEnum(int value) {
        // Values outside 0 to length - 1, negative ones included, give null.
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
