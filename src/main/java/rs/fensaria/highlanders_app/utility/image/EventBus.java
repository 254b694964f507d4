package rs.fensaria.highlanders_app.utility.image;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells the open screens about changes of a post (PostActionListener.onPostChanged(postId, position
 * or -1)); screens register once and are dropped when they are gone.
 */
public class EventBus {

    private static EventBus instance;

    private final Map<PostActionListener, Boolean> listeners = Collections.synchronizedMap(new WeakHashMap<>());

    public static synchronized EventBus getInstance(Context context) {
        if (instance == null)
            instance = new EventBus();
        return instance;
    }

    public void register(PostActionListener listener) {
        listeners.put(listener, true);
    }

    /**
     * The post changed; position is that of the changed comment, or -1 for all of them.
     */
    public void postChanged(String postId, int position) {
        for (PostActionListener listener : new ArrayList<>(listeners.keySet())) {
            listener.onPostChanged(postId, position);
        }
    }

    /**
     * Holds the page to tell when the data kept in Realm changed (one at a time).
     */
    public static class RealmManagerHolder {

        private static RealmManagerHolder instance;

        private DataUpdateListener listener;

        public static synchronized RealmManagerHolder getInstance(Context context) {
            if (instance == null)
                instance = new RealmManagerHolder();
            return instance;
        }

        public void setListener(DataUpdateListener listener) {
            this.listener = listener;
        }

        public void notifyDataUpdated() {
            if (listener != null)
                listener.onDataUpdated();
        }
    }
}
