package rs.fensaria.highlanders_app.models;

import io.realm.RealmObject;

/**
 * The preview of a web link shared in a post or a chat message.
 */
public class HLWebLink extends RealmObject {

    /**
     * There are no setters, and no field has a default, so any of them may be null.
     */
    private String link;
    private String title;
    private String source;
    private String mediaURL;

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getMediaURL() {
        return mediaURL;
    }
}
