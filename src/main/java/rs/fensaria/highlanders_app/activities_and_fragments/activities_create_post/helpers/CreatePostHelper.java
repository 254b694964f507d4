package rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.helpers;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.listeners.CreatePostListener;
import rs.fensaria.highlanders_app.base.BaseActivity;

/**
 * Drives the tag lists of a post being created; through its host the lists learn whether a tag
 * may be selected or removed.
 */
public abstract class CreatePostHelper implements CreatePostListener {

    /**
     * The editor of the post.
     */
    public interface Host {

        /**
         * @return whether the editor shows its post
         */
        boolean isReady();

        /**
         * @return whether the recipient must stay tagged (initiatives)
         */
        boolean isRecipientLocked(String id);

        BaseActivity getActivity();
    }

    /**
     * The editor the tag lists ask about readiness and locked recipients; each subclass supplies
     * its own.
     */
    public abstract Host getHost();
}
