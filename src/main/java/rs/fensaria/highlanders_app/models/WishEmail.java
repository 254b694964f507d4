/*
 * Carries a wish e-mail: the constructor sets sender, recipient, subject and message, and the
 * profile-picture flag and attachment list are set afterwards. Attachments start as an empty list;
 * setAttachments replaces the reference, so passing null leaves the list null.
 */
package rs.fensaria.highlanders_app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail sent as a wish; its fields are sent as they are named.
 */
public class WishEmail {

    private String from;
    private String to;
    private String subject;
    private String message;
    private boolean profilePictureAttached;
    /** URLs of the attached files. */
    private List<String> attachments = new ArrayList<>();

    public WishEmail(String from, String to, String subject, String message) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.message = message;
    }

    public boolean isProfilePictureAttached() {
        return profilePictureAttached;
    }

    public void setProfilePictureAttached(boolean profilePictureAttached) {
        this.profilePictureAttached = profilePictureAttached;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
