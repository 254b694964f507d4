package rs.fensaria.highlanders_app.models;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.json.JSONObject;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import rs.fensaria.highlanders_app.models.enums.MemoryColorEnum;
import rs.fensaria.highlanders_app.models.enums.PostTypeEnum;

import us.highlanders.app.R;

/**
 * A post of the feeds, as the server sends it. Kept by {@link HLPosts}, stored in Realm for the
 * user's own timeline.
 */
public class Post extends RealmObject {

    /**
     * Realm primary key, so no two stored posts share an id.
     */
    @PrimaryKey
    @SerializedName("_id")
    private String id;
    /** A {@link PostTypeEnum} value. */
    private String type;
    /** The media URL, or the text of a text post. */
    private String content;
    private String caption;
    private String videoThumbnail;
    private boolean mediaWantFitScale;
    /** {@link MemoryColorEnum} names, for text posts. */
    private String textColor;
    private String backgroundColor;
    private HLWebLink webLink;
    /** The interest whose following the post announces (FOLLOW_INTEREST posts). */
    private String followedInterestId;

    private String author;
    private String authorId;
    private String authorUrl;
    /** Milliseconds since the epoch. */
    private long creationDate;
    /** The post is by an interest. */
    private boolean interest;
    private boolean editable;
    private boolean youFollow;
    private boolean canCommentPost;

    private int countHeartsPost;
    /** Hearts the author has received in all. */
    private int countHeartsUser;
    private int countComments;
    private int countShares;
    /** Hearts the user can still give to this post. */
    private Integer heartsLeft;
    private boolean youLeftComments;
    private boolean youDidShares;
    private boolean showHeartsSharesDetails;

    /** Names of the user's lists (folders) holding the post. */
    private RealmList<String> lists = new RealmList<>();
    private RealmList<Tag> tags = new RealmList<>();
    private RealmList<InteractionHeart> interactionsHeartsPost = new RealmList<>();
    private RealmList<InteractionComment> interactionsComments = new RealmList<>();
    private RealmList<InteractionShare> interactionsShares = new RealmList<>();

    /**
     * Returns a new post read from the JSON; this instance is left as it was.
     */
    public Post deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), Post.class);
    }

    public String getId() {
        return id;
    }

    /**
     * Null for a type PostTypeEnum does not know, and then every is...Post check below is false.
     */
    public PostTypeEnum getTypeEnum() {
        return PostTypeEnum.toEnum(type);
    }

    public boolean isTextPost() {
        return getTypeEnum() == PostTypeEnum.TEXT;
    }

    public boolean isAudioPost() {
        return getTypeEnum() == PostTypeEnum.AUDIO;
    }

    /**
     * Photo posts of all kinds; a followed-interest post shows the interest's picture.
     */
    public boolean isPicturePost() {
        PostTypeEnum type = getTypeEnum();
        return type == PostTypeEnum.PHOTO || type == PostTypeEnum.PHOTO_PROFILE
                || type == PostTypeEnum.PHOTO_WALL || type == PostTypeEnum.FOLLOW_INTEREST;
    }

    public boolean isVideoPost() {
        return getTypeEnum() == PostTypeEnum.VIDEO;
    }

    public boolean isWebLinkPost() {
        return getTypeEnum() == PostTypeEnum.WEB_LINK;
    }

    /**
     * The card layout of the post in diaries and search results.
     */
    public int getRightDiaryLayoutItem() {
        // Text posts and posts of an unknown type match none of these checks and get the text
        // card.
        if (isAudioPost()) return R.layout.item_diary_post_audio;
        if (isPicturePost()) return R.layout.item_diary_post_picture;
        if (isVideoPost()) return R.layout.item_diary_post_video;
        if (isWebLinkPost()) return R.layout.item_diary_post_weblink;
        return R.layout.item_diary_post_text;
    }

    public String getContent() {
        return content;
    }

    /**
     * @param linkUrl false gives the preview picture of a web link post instead of its content
     */
    public String getContent(boolean linkUrl) {
        // A web link post without a link gives null here when linkUrl is false.
        return !linkUrl && isWebLinkPost() ? getWebLinkImage() : content;
    }

    public String getCaption() {
        return caption;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public boolean doesMediaWantFitScale() {
        return mediaWantFitScale;
    }

    /** White when the post names none, readable on the default (black) background. */
    public String getTextColor() {
        return textColor != null ? textColor : MemoryColorEnum.WHITE.name();
    }

    public int getBackgroundColor(Resources resources) {
        // An unknown or missing color name gives black.
        return MemoryColorEnum.getColor(resources, backgroundColor);
    }

    public boolean hasWebLink() {
        return webLink != null;
    }

    public String getWebLinkUrl() {
        return webLink != null ? webLink.getLink() : null;
    }

    public String getWebLinkTitle() {
        return webLink != null ? webLink.getTitle() : null;
    }

    public String getWebLinkSource() {
        return webLink != null ? webLink.getSource() : null;
    }

    public String getWebLinkImage() {
        return webLink != null ? webLink.getMediaURL() : null;
    }

    public boolean hasNewFollowedInterest() {
        // An empty id counts as no followed interest.
        return followedInterestId != null && !followedInterestId.isEmpty();
    }

    public String getFollowedInterestId() {
        return followedInterestId;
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
        // A missing date reads as 0 and gives the epoch.
        return new Date(creationDate);
    }

    /**
     * @return whether the user stored in the realm is acting as the author of the post
     */
    public boolean isActiveUserAuthor(Realm realm) {
        HLUser user = new HLUser().readUser(realm);
        // With no valid stored user this gives false without comparing ids.
        return user.isValid() && user.getId().equals(authorId);
    }

    public boolean isInterest() {
        return interest;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isYouFollow() {
        return youFollow;
    }

    public boolean canCommentPost() {
        return canCommentPost;
    }

    public int getCountHeartsPost() {
        return countHeartsPost;
    }

    public int getCountHeartsUser() {
        return countHeartsUser;
    }

    public void setCountHeartsUser(int countHeartsUser) {
        this.countHeartsUser = countHeartsUser;
    }

    public int getCountComments() {
        return countComments;
    }

    public void setCountComments(int countComments) {
        this.countComments = countComments;
    }

    public int getCountShares() {
        return countShares;
    }

    public Integer getHeartsLeft() {
        return heartsLeft;
    }

    public boolean isYouLeftComments() {
        return youLeftComments;
    }

    public void setYouLeftComments(boolean youLeftComments) {
        this.youLeftComments = youLeftComments;
    }

    /**
     * @return whether a visible comment of the post is by the given user
     */
    public boolean checkYouLeftComments(String userId) {
        // Hidden comments don't count. userId must not be null, because equals is called on it.
        for (InteractionComment comment : interactionsComments)
            if (comment.isVisible() && userId.equals(comment.getAuthorId())) return true;
        return false;
    }

    public boolean isYouDidShares() {
        return youDidShares;
    }

    public boolean isShowHeartsSharesDetails() {
        return showHeartsSharesDetails;
    }

    public boolean hasLists() {
        return !lists.isEmpty();
    }

    public RealmList<String> getLists() {
        return lists;
    }

    public boolean hasTags() {
        return !tags.isEmpty();
    }

    public RealmList<Tag> getTags() {
        return tags;
    }

    public RealmList<InteractionHeart> getInteractionsHeartsPost() {
        return interactionsHeartsPost;
    }

    public RealmList<InteractionComment> getInteractionsComments() {
        return interactionsComments;
    }

    public RealmList<InteractionShare> getInteractionsShares() {
        return interactionsShares;
    }
}
