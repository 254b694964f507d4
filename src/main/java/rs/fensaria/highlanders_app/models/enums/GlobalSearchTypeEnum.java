package rs.fensaria.highlanders_app.models.enums;

/**
 * Kinds of global search results.
 */
public enum GlobalSearchTypeEnum {
    INTERESTS,
    STORIES,
    USERS;

    /**
     * @return the type named by the string, or null for an unknown one
     */
    public static GlobalSearchTypeEnum toEnum(String value) {
        // Case is ignored. A null value matches no name, so it gives null.
        for (GlobalSearchTypeEnum type : values())
            if (type.name().equalsIgnoreCase(value)) return type;
        return null;
    }
}
