package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.json.JSONObject;

import rs.fensaria.highlanders_app.models.enums.NotificationTypeEnum;
import rs.fensaria.highlanders_app.models.enums.RequestsStatusEnum;

/**
 * A notification to the user; a request one waits for the user to allow or deny it.
 */
public class Notification {

    @SerializedName("_id")
    private String id;
    /** A {@link NotificationTypeEnum} name. */
    private String type;
    private String name;
    private String avatarURL;
    /**
     * Gson builds through the default constructor, so text stays empty rather than null when the
     * JSON has no text field.
     */
    private String text = "";
    /** Milliseconds since the epoch. */
    private long date;
    private boolean read;
    private boolean request;
    private RequestsStatusEnum status;
    /** The post a heart, comment or share notification tells of. */
    @SerializedName("postID")
    private String postId;

    /**
     * Returns a new instance read from the JSON and leaves this one untouched, so callers must use
     * the returned object.
     */
    public Notification deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), Notification.class);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public String getText() {
        return text;
    }

    /**
     * A fresh Date on each call; a missing date reads as 0, the epoch.
     */
    public Date getDate() {
        return new Date(date);
    }

    public boolean isRead() {
        return read;
    }

    public boolean isRequest() {
        return request;
    }

    public RequestsStatusEnum getStatus() {
        return status;
    }

    public String getPostId() {
        return postId;
    }
}
