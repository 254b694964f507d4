package rs.fensaria.highlanders_app.models;

/**
 * A contact of the phone's address book the user can invite.
 */
public class ProfileContactToSend {

    private final String name;
    /** The contact's photo URI, or null. */
    private final String photo;

    /**
     * Both fields are fixed at construction, and photo may be null.
     */
    public ProfileContactToSend(String name, String photo) {
        this.name = name;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
