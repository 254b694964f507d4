/*
 * Base class for list pages that talk to the server over the socket. A subclass passes the action
 * code of its list reply to the constructor, builds its view and sends requests with sendRequest.
 * It may build that view with inflateListPage, which fills the swipeRefresh and noResultView
 * fields. onStart makes the fragment the receiver's listener so replies and errors reach it, and
 * the error and failure callbacks here stop the refresh. The host activity becomes actionHandler
 * only if it implements ProfileActionHandler.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Common superclass of the pages showing a list loaded from the server with a pull to refresh (the
 * profile's lists, the search page): it takes the hosting {@link ProfileActionHandler}, builds the
 * generic list page, sends the page's request and ends the refresh when the reply fails.
 */
public abstract class ListPageFragment extends BaseFragment {

    /**
     * The action code of the replies holding the list.
     */
    private final int listActionCode;

    /**
     * Stays null when the host does not implement ProfileActionHandler, so subclasses call it only
     * under a suitable host.
     */
    protected ProfileActionHandler actionHandler;

    /**
     * Set by inflateListPage or by a subclass's own view. The error and failure callbacks read it
     * to stop the spinner.
     */
    protected SwipeRefreshLayout swipeRefresh;
    protected View noResultView;

    protected ListPageFragment(int listActionCode) {
        this.listActionCode = listActionCode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileActionHandler)
            actionHandler = (ProfileActionHandler) context;
    }

    /**
     * The generic list page: toolbar with back arrow, title and avatar, no search box, the list and
     * its pull to refresh.
     */
    protected View inflateListPage(LayoutInflater inflater, ViewGroup container, CharSequence title, String avatarURL,
                                   int noResultText, RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager,
                                   SwipeRefreshLayout.OnRefreshListener refreshListener) {
        View rootView = inflater.inflate(R.layout.fragment_generic_list, container, false);

        View toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so a late click does
                // nothing.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        ImageLoader.loadAvatar(getContext(), avatarURL, (ImageView) toolbar.findViewById(R.id.profile_picture));

        // These pages have no search, so the layout's search box is hidden.
        rootView.findViewById(R.id.search_box).setVisibility(View.GONE);
        noResultView = rootView.findViewById(R.id.no_result);
        ((TextView) noResultView).setText(noResultText);

        RecyclerView recyclerView = rootView.findViewById(R.id.generic_rv);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Keeps the layout that AppUtils returns so the callbacks can stop the refresh later.
        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, refreshListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created once and rebound on every start, so the fragment listens again after it has been
        // stopped.
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    protected void sendRequest(Object[] message) {
        // Sending needs a BaseActivity host. With any other host, or while detached, nothing is
        // sent and no reply will come.
        if (getActivity() instanceof BaseActivity)
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        // Only errors for the list's own code stop the refresh and show the alert. Other codes are
        // left to the superclass and to subclasses.
        if (actionCode == listActionCode) {
            AppUtils.setRefreshing(swipeRefresh, false);
            pageCallbacks.showAlert(R.string.error_generic_list);
        }
    }

    @Override
    public void onRequestFailed(int actionCode) {
        // A failed request of any code stops the refresh, because the spinner is only ever running
        // for the list request.
        AppUtils.setRefreshing(swipeRefresh, false);
    }
}
