package rs.fensaria.highlanders_app.models;

/**
 * A comment on a post, or (level 1) a reply to another comment.
 */
public class InteractionComment extends InteractionPost {

    private String message;
    /** 0 for a comment on the post, 1 for a reply. */
    private int level;
    /**
     * Set on replies. sortComments puts a reply after the comment whose id it holds.
     */
    private String parentCommentID;
    private int totHearts;
    private boolean youLiked;
    /** False once the comment is deleted. */
    private boolean visible = true;

    public String getMessage() {
        return message;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSubComment() {
        // Any level above 0 counts as a reply.
        return level > 0;
    }

    public String getParentCommentID() {
        return parentCommentID;
    }

    public int getTotHearts() {
        return totHearts;
    }

    public void setTotHearts(int totHearts) {
        this.totHearts = totHearts;
    }

    public boolean isYouLiked() {
        return youLiked;
    }

    public void setYouLiked(boolean youLiked) {
        this.youLiked = youLiked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isActingUserCommentAuthor(HLUser user) {
        // Compared with the id of the identity acted as. While acting as an interest, a comment
        // written as the user does not count as the author's.
        return user != null && getAuthorId() != null && getAuthorId().equals(user.getId());
    }
}
