package rs.fensaria.highlanders_app.utility.image;

/**
 * Hands a feed the change made while another screen was open over it: the host takes an update
 * when it opens the screen (createUpdate) and gives it to the feed's listener when that returns.
 */
public class FeedManager {

    public FeedUpdate createUpdate() {
        return new FeedUpdate(System.currentTimeMillis());
    }

    public static class FeedUpdate {

        private final long time;

        FeedUpdate(long time) {
            this.time = time;
        }

        /**
         * When the update was taken.
         */
        public long getTime() {
            return time;
        }
    }

    public interface FeedListener {
        void onFeedUpdate(FeedUpdate update);
    }
}
