package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import io.realm.Realm;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline.TimelineFragment;

/**
 * The posts the app has received, by id, with how many posts each feed has received so far.
 * Posts of the user's timeline are also kept in Realm (their backup).
 */
public class HLPosts {

    /**
     * Created on the first getInstance call and kept in the static field for the life of the
     * process.
     */
    private static HLPosts instance;

    /**
     * Insertion order. A post stored again under the same id keeps its first place.
     */
    private final Map<String, Post> posts = new LinkedHashMap<>();
    /**
     * How many entries each feed has received, to skip on its next page. A feed with no entry here
     * starts at 0.
     */
    private final Map<TimelineFragment.FeedRequest, Integer> feedPostsSkip = new EnumMap<>(TimelineFragment.FeedRequest.class);
    /** Ids of the posts kept in Realm too. */
    private final Set<String> postsToPersist = new HashSet<>();
    private Post selectedPostForWish;

    public static HLPosts getInstance() {
        if (instance == null) {
            instance = new HLPosts();
        }
        return instance;
    }

    public Collection<Post> getPosts() {
        return posts.values();
    }

    public Post getPost(String id) {
        return posts.get(id);
    }

    /**
     * Keeps the posts of a server reply, replacing those with the same id. With a request, they
     * count for its skip (a refresh counts from zero); timeline posts are stored in Realm too.
     */
    public void setPosts(JSONArray data, Realm realm, TimelineFragment.FeedRequest request, boolean refresh) {
        if (data == null) return;

        if (request != null) {
            // For example, pages of 20 and 15 give 35, and a refresh of 20 posts gives 20 again.
            int skip = refresh ? 0 : getFeedPostsSkip(request);
            feedPostsSkip.put(request, skip + data.length());
        }

        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            if (json == null) continue;

            Post post = new Post().deserializeToClass(json);
            // Marked before setPost, so a timeline post is stored in this same call.
            if (request == TimelineFragment.FeedRequest.TIMELINE) {
                postsToPersist.add(post.getId());
            }
            setPost(post, realm, isPostToBePersisted(post.getId()));
        }
    }

    public int getFeedPostsSkip(TimelineFragment.FeedRequest request) {
        Integer skip = feedPostsSkip.get(request);
        return skip != null ? skip : 0;
    }

    public boolean isPostToBePersisted(String postId) {
        return postsToPersist.contains(postId);
    }

    /**
     * Keeps the post, storing it in Realm too when persist is set.
     */
    public void setPost(final Post post, Realm realm, boolean persist) {
        posts.put(post.getId(), post);

        // Without an open Realm, the post is kept only in memory.
        if (persist && realm != null && !realm.isClosed()) {
            // Realm does not allow executeTransaction inside another transaction; use
            // setBackupPostInTransaction there.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    r.copyToRealmOrUpdate(post);
                }
            });
        }
    }

    /**
     * Keeps the changed post, storing it again when it is one of the stored posts.
     */
    public void setBackupPost(Post post, Realm realm) {
        setPost(post, realm, isPostToBePersisted(post.getId()));
    }

    /**
     * As {@link #setBackupPost}, from inside a running transaction.
     */
    public void setBackupPostInTransaction(Post post, Realm realm) {
        posts.put(post.getId(), post);

        if (isPostToBePersisted(post.getId())) {
            // No transaction is opened here, so the caller's transaction must be running.
            realm.copyToRealmOrUpdate(post);
        }
    }

    /**
     * Gives every post by the same author the author's heart count of the given post.
     */
    public void updateAuthorHeartsForAllPosts(Post post) {
        // The given post matches too. Posts without an author id never match. Only the copies in
        // memory change; nothing is written to Realm.
        for (Post other : posts.values()) {
            if (other.getAuthorId() != null && other.getAuthorId().equals(post.getAuthorId())) {
                other.setCountHeartsUser(post.getCountHeartsUser());
            }
        }
    }

    /* +++ INTERACTIONS +++ */

    /**
     * The hearts of a page of the reply join those the post has (one with the same id is replaced).
     */
    public void setInteractionsHearts(JSONArray data, String postId, Realm realm, boolean persist) {
        Post post = getPost(postId);
        // A reply for an unknown post id is dropped.
        if (post == null) return;

        merge(post.getInteractionsHeartsPost(), data, InteractionHeart.class);
        setPost(post, realm, persist);
    }

    public void setInteractionsComments(JSONArray data, String postId, Realm realm, boolean persist) {
        Post post = getPost(postId);
        if (post == null) return;

        merge(post.getInteractionsComments(), data, InteractionComment.class);
        setPost(post, realm, persist);
    }

    public void setInteractionsShares(JSONArray data, String postId, Realm realm, boolean persist) {
        Post post = getPost(postId);
        if (post == null) return;

        merge(post.getInteractionsShares(), data, InteractionShare.class);
        setPost(post, realm, persist);
    }

    /**
     * Matching uses InteractionPost.equals: same class and same id. An item without an id matches
     * nothing and is always added.
     */
    private static <T extends InteractionPost> void merge(List<T> items, JSONArray data, Class<T> clazz) {
        if (data == null) return;

        Gson gson = new Gson();
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            if (json == null) continue;

            T item = gson.fromJson(json.toString(), clazz);
            int index = items.indexOf(item);
            if (index != -1) items.set(index, item);
            else items.add(item);
        }
    }

    /**
     * Orders the comments of the post by date, each reply right after its comment.
     */
    public void sortComments(String postId, Realm realm) {
        final Post post = getPost(postId);
        if (post == null) return;

        List<InteractionComment> comments = new ArrayList<>(post.getInteractionsComments());
        // Collections.sort is stable, so comments with the same date keep their order.
        Collections.sort(comments, new Comparator<InteractionComment>() {
            @Override
            public int compare(InteractionComment a, InteractionComment b) {
                return a.getCreationDate().compareTo(b.getCreationDate());
            }
        });

        final List<InteractionComment> sorted = new ArrayList<>();
        // Top-level comments come in date order, each followed by its replies in date order. A
        // reply whose parent is not in the list is left out.
        for (InteractionComment comment : comments) {
            if (comment.isSubComment()) continue;

            sorted.add(comment);
            // Scans the whole list for each comment, so n comments take n squared steps.
            for (InteractionComment reply : comments) {
                if (reply.isSubComment() && comment.getId().equals(reply.getParentCommentID())) {
                    sorted.add(reply);
                }
            }
        }

        post.getInteractionsComments().clear();
        post.getInteractionsComments().addAll(sorted);
        // Stored again only when the post is one of the timeline posts.
        setBackupPost(post, realm);
    }

    /**
     * A new list on each call; later changes to the post do not show in it.
     */
    public List<InteractionComment> getVisibleCommentsForPost(String postId) {
        List<InteractionComment> visible = new ArrayList<>();
        Post post = getPost(postId);
        if (post != null) {
            for (InteractionComment comment : post.getInteractionsComments())
                if (comment.isVisible()) visible.add(comment);
        }
        return visible;
    }

    public InteractionComment getCommentInteractionById(String postId, String commentId) {
        Post post = getPost(postId);
        if (post != null && commentId != null) {
            for (InteractionComment comment : post.getInteractionsComments())
                if (commentId.equals(comment.getId())) return comment;
        }
        return null;
    }

    /* +++ WISHES +++ */

    public Post getSelectedPostForWish() {
        return selectedPostForWish;
    }

    public void setSelectedPostForWish(Post post) {
        selectedPostForWish = post;
    }

    /* +++ RESETS +++ */

    /**
     * Diaries and global searches start from their first post when opened again.
     */
    public void resetPropertiesForDiaryOrGlobalSearch() {
        // With no entry, getFeedPostsSkip gives 0.
        feedPostsSkip.remove(TimelineFragment.FeedRequest.DIARY);
        feedPostsSkip.remove(TimelineFragment.FeedRequest.GLOBAL_SEARCH);
    }

    /**
     * Forgets every post, also those stored, for another identity.
     */
    public void resetCollectionsForSwitch(Realm realm) {
        posts.clear();
        feedPostsSkip.clear();
        postsToPersist.clear();
        selectedPostForWish = null;

        if (realm != null && !realm.isClosed()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    // Deletes every stored post, whatever feed it came from.
                    r.delete(Post.class);
                }
            });
        }
    }
}
