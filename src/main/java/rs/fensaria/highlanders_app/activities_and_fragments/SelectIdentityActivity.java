/*
 * Shows the logged user's identities and switches which one the app acts as. onResume fills the
 * list from the identities cached in currentUser and asks the server for a fresh list. The 1420
 * reply writes that list to currentUser in a Realm transaction and refills the display. Picking an
 * identity stores it as the selection (null for the user's own), clears feed filters and starts
 * the socket, configuration and, unless acting as an interest, chat services. After 300 ms it
 * resets cached collections, sets HLApp.identityChanged and finishes with RESULT_OK; the back
 * arrow finishes with RESULT_CANCELED instead.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;

import app.adapters.IdentityAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.HLNotifications;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.services.GetConfigurationDataService;
import rs.fensaria.highlanders_app.services.HandleChatsUpdateService;
import rs.fensaria.highlanders_app.services.SubscribeToSocketService;
import rs.fensaria.highlanders_app.services.SubscribeToSocketServiceChat;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;

import us.highlanders.app.R;

/**
 * Activity showing the list of the user identities and allowing the switch.
 */
public class SelectIdentityActivity extends BaseActivity implements View.OnClickListener, ShareCallback, ServerMessageListener, ServerResponseListener {

    private TextView toolbarTitle;

    private ImageView avatarImage;

    private RecyclerView identitiesRecycler;
    private LinearLayoutManager layoutManager;
    private IdentityAdapter identityAdapter;

    /**
     * List passed to IdentityAdapter in onCreate; refreshIdentities refills it.
     */
    private List<HLIdentity> identities = new RealmList<>();

    /**
     * Launch a request to obtain full list of identities belonging to the logged user.
     */
    private void requestIdentityList() {

        Object[] message = null;

        try {

            // The reply is handled in onServerResponse under code 1420.
            message = MessageBuilder.getIdentities(currentUser.getUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);
    }

    /**
     * Refresh identity list with updated data.
     */
    private void refreshIdentities() {

        // Update list of users identities
        if (identities == null) {
            identities = new RealmList<>();
        } else {
            // Cleared in place, so the same list object given to IdentityAdapter is the one
            // refilled.
            identities.clear();
        }

        // Copies whatever identities currentUser holds. onResume calls this before the 1420 reply
        // arrives, showing the cached list, and the reply calls it again with fresh data.
        identities.addAll(currentUser.getIdentities());

        identityAdapter.notifyDataSetChanged();
    }

    /*
        +++ INIT +++
     */

    protected void registerMessageReceiver() {

        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onClick(View v) {

        // The back arrow returns RESULT_CANCELED; the slide-down exit animation is set after
        // finish so that it applies to closing this activity.
        if (v.getId() == R.id.back_arrow) {

            setResult(RESULT_CANCELED);

            finish();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_identity);
        setRootContent(R.id.root_content);

        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        identityAdapter = new IdentityAdapter(identities, this);
        // Starts with currentUser.getId() as the highlighted row; onSelected moves the highlight.
        identityAdapter.setSelectedId(currentUser.getId());

        identitiesRecycler = findViewById(R.id.identities_rv);

        registerMessageReceiver();

        // Binds toolbarTitle and avatarImage, which onResume uses, so it has to run here in
        // onCreate.
        setupToolbar(null, null, false);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this, "IdentitiesSelection");

        toolbarTitle.setText(R.string.title_activity_select_identity);
        ImageLoader.loadAvatar(this, currentUser.getAvatarURL(), avatarImage);

        // Asks the server for a fresh list, while refreshIdentities below shows the cached one
        // right away.
        requestIdentityList();

        // The layout manager and adapter are attached on each resume, after the request has been
        // sent.
        identitiesRecycler.setLayoutManager(layoutManager);
        identitiesRecycler.setAdapter(identityAdapter);

        refreshIdentities();
    }

    /*
        +++ SELECTION +++
     */

    /**
     * Selected one of the logged user identities, datas will be reloaded for the new level and the
     * activity will be closed with a positive result.
     *
     * @param item the selected identity
     */
    @Override
    public void onSelected(final Object item) {

        // Anything other than an HLIdentity is ignored.
        if (!(item instanceof HLIdentity)) { return; }

        HLIdentity identity = (HLIdentity) item;

        // The toolbar avatar and the highlighted row change at once, before the 300 ms delay
        // closes the screen.
        ImageLoader.loadAvatar(this, identity.getAvatarURL(), avatarImage);
        identityAdapter.setSelectedId(identity.getId());
        identityAdapter.notifyDataSetChanged();

        // Store the selected Identity into Realm database
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm r) {

                // Choosing the user's own identity stores null for both id and identity. For
                // example, with user id u1, picking u1 clears the selection, while picking i2
                // stores i2 and its object. Feed filters are emptied so none carry over to the new
                // identity.
                currentUser.setSelectedIdentityId(currentUser.getUserId().equals(identity.getId()) ? null : identity.getId());
                currentUser.setSelectedIdentity(currentUser.getUserId().equals(identity.getId()) ? null : identity);
                if (currentUser.getSelectedFeedFilters() == null) {
                    currentUser.setSelectedFeedFilters(new RealmList<>());
                } else {
                    currentUser.getSelectedFeedFilters().clear();
                }
            }
        });

        // Inform the server
        SubscribeToSocketService.startService(this);
        GetConfigurationDataService.startService(this);
        if (!currentUser.isActingAsInterest()) {
            SubscribeToSocketServiceChat.startService(this);
            HandleChatsUpdateService.startService(this);
        }

        // Finish the Activity after a short delay
        final Handler finishHandler = new Handler();
        finishHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // Reset cached collections for the new identity before closing
                HLApp.resetForIdentitySwitch();
                HLPosts.getInstance().resetCollectionsForSwitch(realm);
                HLNotifications.getInstance().resetCollectionsForSwitch();
                HLApp.identityChanged = true;
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_top);
            }
        }, 300);
    }

    @Override
    public void onSelectedWithView(Object item, View view) {

        // Not in use as of now
    }

    @Override
    public void onServerResponse(int requestCode, final JSONArray jsonArray) {
        super.onServerResponse(requestCode, jsonArray);

        // Identities list response
        if (requestCode == 1420) {

            // The identities are written to currentUser inside a Realm transaction, and
            // refreshIdentities runs within the same transaction, so the list reads the values
            // just set.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm r) {

                    currentUser.setIdentities(jsonArray);
                    refreshIdentities();
                }
            });
        }
    }

    @Override
    public void onServerError(int requestCode, int error) {
        super.onServerError(requestCode, error);
    }

    /**
     * Binds toolbarTitle and avatarImage from the layout's toolbar view and wires the back arrow,
     * turned by -90 degrees, to onClick.
     */
    protected void setupToolbar(Toolbar toolbar, String title, boolean upArrow) {

        // regular toolbar setup
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        avatarImage = toolbar.findViewById(R.id.profile_picture);

        View backArrow = toolbar.findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(this);
        backArrow.setRotation(-90.0F);
    }

    @Override
    public void onRequestFailed(int requestCode) {

        // Not in use in this Activity
    }
}
