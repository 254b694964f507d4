package rs.fensaria.highlanders_app.utility.image

/**
 * Enum of the possible media types
 */
enum class MediaType constructor(
    /** The value of the media type */
    val value: String
) {
    /** Audio media type */
    AUDIO("audio"),

    /** Photo media type */
    PHOTO("photo"),

    /** Photo profile type */
    PHOTO_PROFILE("photoprofile"),

    /** Photo wall media type */
    PHOTO_WALL("photowall"),

    /** Video media type */
    VIDEO("video"),

    /** Document media type */
    DOCUMENT("document")

    ;

    /**
     * Every value is already lowercase, so this returns the same string as value; callers can use
     * either interchangeably.
     */
    override fun toString(): String {
        return value.lowercase()
    }
}
