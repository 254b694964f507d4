package rs.fensaria.highlanders_app.models.enums;

/**
 * Kinds of posts; the server names them by value.
 */
public enum PostTypeEnum {
    TEXT("text"),
    AUDIO("audio"),
    PHOTO("photo"),
    PHOTO_PROFILE("photoprofile"),
    PHOTO_WALL("photowall"),
    VIDEO("video"),
    WEB_LINK("weblink"),
    FOLLOW_INTEREST("followinterest");

    private final String value;

    PostTypeEnum(String value) {
        this.value = value;
    }

    /**
     * @return the type with the given value, or null for an unknown one
     */
    public static PostTypeEnum toEnum(String value) {
        // Matches the server value rather than the constant name, with case counted: PHOTO_PROFILE
        // is "photoprofile". A null value gives null.
        for (PostTypeEnum type : values())
            if (type.value.equals(value)) return type;
        return null;
    }
}
