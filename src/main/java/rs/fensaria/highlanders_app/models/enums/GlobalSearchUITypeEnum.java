package rs.fensaria.highlanders_app.models.enums;

/**
 * How a global search result section is drawn.
 */
public enum GlobalSearchUITypeEnum {
    SQUARED,
    CARDS;

    /**
     * @return the UI type named by the string, or null for an unknown one
     */
    public static GlobalSearchUITypeEnum toEnum(String value) {
        // Case is ignored. A null value matches no name, so it gives null.
        for (GlobalSearchUITypeEnum type : values())
            if (type.name().equalsIgnoreCase(value)) return type;
        return null;
    }
}
