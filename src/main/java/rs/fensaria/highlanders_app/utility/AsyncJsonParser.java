package rs.fensaria.highlanders_app.utility;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import io.realm.Realm;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;

/**
 * Hands a further page of a list, as received from the server, to its screen once the work
 * waiting on the main thread is done: the screen reads the page (onJsonParsed; a post's
 * interactions are read through Realm, onRealmAvailable), then the new rows are shown and the
 * load-more state ends.
 */
public class AsyncJsonParser extends AsyncTask<JSONArray, Void, JSONArray> {

    /**
     * Rows per page of every paged list.
     */
    private static final int PAGE_SIZE = 20;

    public enum ContactListType {
        INNER_CIRCLE, SEARCH, FOLLOWERS, INTERESTS, INTERACTIONS, GLOBAL_SEARCH
    }

    /**
     * The screen showing the paged list.
     */
    public interface ContactListTaskListener {

        /**
         * The zero-based index of the page being loaded.
         */
        int getPageIndex();

        RecyclerView.Adapter getAdapter();

        /**
         * The number of rows the page added.
         */
        int getResultCount();

        PageCallbacks getPageCallbacks();

        boolean isLoadingMore();

        void resetLoadingMore();

        /**
         * Reads the page into the list without notifying the adapter.
         */
        void onJsonParsed(JSONArray jsonArray);

        /**
         * Reads a page stored through Realm into the list without notifying the adapter.
         */
        void onRealmAvailable(Realm realm);
    }

    private final ContactListTaskListener listener;
    private final ContactListType type;

    public AsyncJsonParser(ContactListTaskListener listener, ContactListType type) {
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected JSONArray doInBackground(JSONArray... params) {
        // No argument, or a null one, becomes an empty page, so onPostExecute never receives null.
        return params.length > 0 && params[0] != null ? params[0] : new JSONArray();
    }

    @Override
    protected void onPostExecute(JSONArray jsonArray) {
        // A load-more that was ended meanwhile (e.g. by a refresh) drops its page.
        if (!listener.isLoadingMore()) return;

        // An interactions page is read through Realm, not from the JSON; the instance is closed as
        // soon as the listener returns, and Realm objects read from it are unusable after that.
        if (type == ContactListType.INTERACTIONS) {
            Realm realm = RealmUtils.getRealmInstance();
            listener.onRealmAvailable(realm);
            RealmUtils.closeRealm(realm);
        } else {
            listener.onJsonParsed(jsonArray);
        }

        RecyclerView.Adapter adapter = listener.getAdapter();
        if (adapter != null)
            adapter.notifyItemRangeInserted(listener.getPageIndex() * PAGE_SIZE, listener.getResultCount());

        listener.resetLoadingMore();
        PageCallbacks callbacks = listener.getPageCallbacks();
        if (callbacks != null)
            callbacks.hideLoading();
    }
}
