/*
 * Runs the wish step that creates a new post, handing most of the work to a PostCreationHelper in
 * WISH mode. onCreateView restores title, subtitle and post type from saved state or arguments,
 * then builds the helper with that title. Lifecycle, permission, activity-result and back-press
 * events are forwarded to the helper when it exists. onStart routes the inherited server receiver
 * to the helper and a local broadcast receiver to this fragment, and onDestroyView unregisters the
 * local one. A 1600 response holding exactly one item becomes wishElement, which openPostDetail
 * later hands to the wishes view with the new post id.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.models.enums.PostTypeEnum;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.PostCreationHelper;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import us.highlanders.app.R;

public class CreateWishFragment extends BaseFragment implements ServerMessageListener, ServerResponseListener, BackPressListener, PostCreationHelper.PostCreationListener {

    private String title;
    private String subtitle;
    private PostTypeEnum postType;

    private PostCreationHelper helper;

    private WishListElement wishElement;
    private ServerMessageReceiver serverReceiver;

    /**
     * The three keys used here are the same ones onSaveInstanceState writes and restoreState
     * reads, so arguments and saved state can be restored by one method.
     */
    public static CreateWishFragment newInstance(String title, String subtitle, PostTypeEnum postType) {
        
        Bundle args = new Bundle();
        args.putString("extra_param_1", title);
        args.putString("extra_param_2", subtitle);
        args.putSerializable("extra_param_3", postType);
        CreateWishFragment fragment = new CreateWishFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onPause() {

        // With no helper, pausing skips straight to the superclass.
        if (helper != null)
            helper.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        if (helper != null)
            helper.onDestroyView();

        onSaveInstanceState(new Bundle());
        detachWishesListener();
        // Undoes the creating-post flag that onResume sets, so the wishes view leaves that mode
        // whenever this view goes away.
        wishesView.setCreatingPost(false);
        try {
            if (getActivity() != null) {
                // unregisters the local broadcast receiver
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(serverReceiver);
                // Clearing the field lets the next registerServerReceiver build and register a
                // fresh receiver.
                serverReceiver = null;
            }
        } catch (IllegalArgumentException e) {
            // A failed unregister is only printed, so super.onDestroyView still runs.
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "WishesCreatePost");
        // Makes this fragment the activity's back-press listener while it is on screen;
        // detachWishesListener clears it when the view is destroyed.
        attachWishesListener();
        wishesView.setCreatingPost(true);
        wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);
        wishesView.refreshViews();
        if (helper != null) {
            helper.onResume();
        }

        // Refreshes the next button and summary, since the element list may have just changed.
        reloadWishes();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerServerReceiver();
    }

    @Override
    public void onStop() {

        if (helper != null)
            helper.onStop();

        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The helper is normally built in onCreateView, which runs before this, so it can take the
        // activity here.
        if (helper != null && getActivity() instanceof BaseActivity)
            helper.setActivity((BaseActivity) getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("extra_param_1", title);
        outState.putString("extra_param_2", subtitle);
        outState.putSerializable("extra_param_3", postType);
    }

    @Override
    public void openPostDetail(String postID) {

        if (AppUtils.isStringValid(postID)) {
            Bundle bundle = new Bundle();
            bundle.putString("postID", postID);
            // The post id goes in through addStepData, then the wish is set and the selection
            // confirmed, in that order.
            wishesView.addStepData(bundle);
            wishesView.setSelectedElement(wishElement);
            wishesView.confirmSelection();
        }
    }

    protected void registerServerReceiver() {

        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        // Messages from the inherited receiver go to the helper, not to this fragment.
        serverMessageReceiver.setListener(helper);

        // The local receiver is made and registered once per view; onDestroyView unregisters it.
        if (serverReceiver == null) {
            serverReceiver = new ServerMessageReceiver();
            // If the context is not valid, the receiver object still exists but is not registered,
            // and later onStart calls will not retry until onDestroyView clears it.
            if (AppUtils.isContextValid(getContext())) {
                // registers the receiver for server responses as a local broadcast
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                        .registerReceiver(serverReceiver, new IntentFilter("broadcast_server_response"));
            }
        }
        serverReceiver.setListener(this);
    }

    public PostCreationHelper getHelper() {
        return helper;
    }

    public void detachWishesListener() {
        if (getActivity() instanceof WishesActivity) {
            ((WishesActivity) getActivity()).setBackPressListener((BackPressListener) null);
        }
    }

    public void attachWishesListener() {
        if (getActivity() instanceof WishesActivity) {
            ((WishesActivity) getActivity()).setBackPressListener((BackPressListener) this);
        }
    }

    protected void restoreState(Bundle state) {
        // A null bundle leaves all three fields as they were, and so does any missing key.
        if (state == null) return;

        if (state.containsKey("extra_param_1")) {
            title = state.getString("extra_param_1");
        }
        if (state.containsKey("extra_param_2")) {
            subtitle = state.getString("extra_param_2");
        }
        if (state.containsKey("extra_param_3")) {
            postType = (PostTypeEnum) state.getSerializable("extra_param_3");
        }
    }

    /**
     * Only refreshes the wishes view's button and summary; it does not fetch anything.
     */
    protected void reloadWishes() {
        wishesView.updateNextButton();
        wishesView.updateSummary();
    }

    @Override
    public void onBackPressed() {
        if (helper != null) {
            // Back presses are handled only by the helper; without one, nothing happens here.
            helper.onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_create_post_new, container, false);

        // Saved state takes priority over the original arguments.
        restoreState(savedInstanceState != null ? savedInstanceState : getArguments());
        // The helper is made once per fragment instance; when the view is recreated, the same
        // helper gets the new root and keeps the title from its first creation.
        if (helper == null) helper = new PostCreationHelper(this, PostCreationHelper.PostMode.WISH, this.title);
        helper.initViews(rootView);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (helper != null)
            helper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (helper != null)
            helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onServerResponse(int request, JSONArray response) {
        super.onServerResponse(request, response);

        // Only request 1600 is handled; other request codes reach the superclass only.
        if (request == 1600) {

            if (response != null && response.length() != 0) {

                JSONArray items = response.optJSONObject(0).optJSONArray("items");

                // wishElement is set only when there is exactly one item; with zero or several
                // items the earlier value stays, and the view still reloads.
                if (items != null && items.length() == 1)
                    wishElement = new WishListElement().deserializeToClass(items.optJSONObject(0));

                reloadWishes();
            } else {
                // A null or empty response is reported as a server error with code 0, which shows
                // the creation-error alert.
                onServerError(request, 0);
            }
        }
    }

    @Override
    public void onRequestFailed(int request) {
    }

    @Override
    public void onServerError(int request, int err) {
        super.onServerError(request, err);

        if (request == 1600) {
            // The alert appears only for request 1600; other errors go to the superclass alone.
            pageCallbacks.showAlert(R.string.error_creating_post);
        }
    }

}
