package rs.fensaria.highlanders_app.models.enums;

/**
 * Entries of the security settings list, in the order of R.array.settings_security.
 */
public enum SecurityEntriesEnum {
    LEGACY_CONTACT_TRIGGER,
    DELETE_ACCOUNT;

    /**
     * @return the entry at the given position, or null when there is none
     */
    public static SecurityEntriesEnum toEnum(int position) {
        // Positions must follow the order of R.array.settings_security. Positions out of range
        // give null.
        return position >= 0 && position < values().length ? values()[position] : null;
    }
}
