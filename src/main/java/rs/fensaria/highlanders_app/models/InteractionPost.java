package rs.fensaria.highlanders_app.models;

import android.content.res.Resources;
import android.text.format.DateUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import io.realm.RealmObject;

/**
 * What hearts, comments and shares of a post have in common: who did it and when. Filled from
 * the server JSON by {@link HLPosts}.
 */
public abstract class InteractionPost extends RealmObject {

    /**
     * The interaction lists of a post.
     */
    public enum Type { HEARTS, COMMENT, SHARE, PIN }

    @SerializedName("_id")
    private String id;
    private String author;
    private String authorId;
    private String authorUrl;
    /** Milliseconds since the epoch. */
    private long creationDate;

    public String getId() {
        return id;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public String getAuthorUrl() {
        return authorUrl;
    }

    public Date getCreationDate() {
        // A new Date on each call, never null. A missing value gives the epoch.
        return new Date(creationDate);
    }

    /**
     * @return how long ago the date is, e.g. "5 minutes ago"
     */
    public static String getTimeStamp(Resources resources, Date date) {
        // Minutes are the finest unit, so no seconds are shown.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Interactions are the same when they have the same id.
     */
    @Override
    public boolean equals(Object o) {
        // getClass keeps a heart and a comment with the same id apart. Realm-managed objects
        // belong to generated proxy classes, so a managed copy and an unmanaged copy are not
        // equal.
        return o != null && o.getClass() == getClass() && id != null && id.equals(((InteractionPost) o).id);
    }

    @Override
    public int hashCode() {
        // Gives 0 when there is no id, in line with equals.
        return id != null ? id.hashCode() : 0;
    }
}
