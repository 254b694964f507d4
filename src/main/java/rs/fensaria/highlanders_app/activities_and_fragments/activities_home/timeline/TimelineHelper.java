package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import io.realm.Realm;

import rs.fensaria.highlanders_app.models.HLPosts;

public final class TimelineHelper {

    /**
     * Computes the skip for a feed request: zero for a refresh, otherwise the stored feed skip.
     *
     * @param contract {@link TimelineContract} interface
     * @param realm {@link Realm} instance
     * @param request {@link TimelineFragment.FeedRequest} object for the current request
     * @param isRefresh flag telling whether this is a refresh request or not
     *
     * @return the feed skip
     */
    public static int getFeedSkip(TimelineContract contract, Realm realm,
                                  TimelineFragment.FeedRequest request, boolean isRefresh){
        // A refresh always starts from the first post; otherwise paging resumes from the skip
        // HLPosts stores for this request. The contract and realm parameters are not used here.
        return isRefresh ? 0 : HLPosts.getInstance().getFeedPostsSkip(request);
    }
}
