/*
 * Lists the current user's saved wishes and lets the user delete one, using requests sent over the
 * app's socket connection. onResume asks for the list and shows the empty view until a 1612
 * response arrives; onServerResponse then refills the shared wishes list that the adapter wraps. A
 * delete click stores the wish and its row position and opens a confirmation dialog. Confirming
 * sends a delete request, and a 1614 response removes the row and closes the dialog.
 * Swipe-to-refresh sends the list request again, and errors for either code stop the spinner and
 * show a message.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import app.adapters.WishAdapter;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLWish;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

public class SavedWishesActivity extends BaseActivity implements View.OnClickListener, WishAdapter.Listener, ServerMessageListener, ServerResponseListener {
    private LinearLayoutManager layoutManager;
    private WishAdapter wishesAdapter;
    private List<HLWish> wishes;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleView;
    private RecyclerView wishesList;
    /**
     * Set in onDeleteClicked and kept until the 1614 response, which uses them to remove the row.
     * A later delete click overwrites both.
     */
    private HLWish pendingDeleteWish;
    private int pendingDeleteIndex;
    private MaterialDialog deleteDialog;

    public SavedWishesActivity() {
        // The adapter built in onCreate wraps this same list, so showWishes and the delete
        // handling change it in place and only notify the adapter.
        wishes = new ArrayList<>();
    }

    @Override
    public void onWishClicked(HLWish wish) {
        WishesActivity.openWish(this, wish);
    }

    @Override
    public void onDeleteClicked(WishAdapter.WishViewHolder wishHolder) {
        pendingDeleteWish = wishHolder.getWish();
        // The position is taken at click time and later used for notifyItemRemoved, so it assumes
        // the list has not been reloaded in between.
        pendingDeleteIndex = wishHolder.getAdapterPosition();

        if (pendingDeleteWish != null) {
            deleteDialog = DialogUtils.createDialog(this, R.layout.custom_dialog_delete_wish);
            if (deleteDialog != null) {
                View dialogLayout = deleteDialog.getCustomView();
                if (dialogLayout != null) {
                    Button deleteButton = dialogLayout.findViewById(R.id.button_positive);
                    deleteButton.setText(R.string.option_comment_delete);
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog stays open while the request is pending. It is dismissed
                            // in onServerResponse only when the wish is actually removed.
                            sendRequest(RequestType.DELETE, pendingDeleteWish.getId());
                        }
                    });
                    dialogLayout.findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deleteDialog.dismiss();
                        }
                    });
                }
                deleteDialog.show();
            }
        }
    }

    /**
     * Reuses an existing receiver if there is one and registers this activity as its listener.
     */
    protected void initServerReceiver() {
        // check if instance of ServerMessageReceiver already exists
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this, "SavedWish");

        titleView.setText(R.string.title_activity_saved_wishes);
        emptyView.setText(R.string.no_result_save_wishes);

        // The request goes out before the adapter is attached; showWishes(null) then shows the
        // empty view until the 1612 response replaces it.
        sendRequest(RequestType.GET_WISHES, null);

        wishesList.setLayoutManager(layoutManager);
        wishesList.setAdapter(wishesAdapter);

        showWishes((JSONArray) null);
    }

    @Override
    public void onRequestFailed(int messageCode) {
        AppUtils.setRefreshing(refreshLayout, false);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_arrow:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_wishes);

        View rootContent = findViewById(R.id.root_content);
        setRootContent(R.id.root_content);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        wishesAdapter = new WishAdapter(wishes, this);
        wishesList = findViewById(R.id.base_list);
        emptyView = findViewById(R.id.no_result);
        refreshLayout = AppUtils.setupSwipeRefresh(rootContent, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppUtils.setRefreshing(refreshLayout, true);
                sendRequest(RequestType.GET_WISHES, null);
            }
        });

        initServerReceiver();

        // The toolbar argument is null because configureToolbar looks the toolbar up itself.
        configureToolbar((Toolbar) null, null, false);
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
    public void onServerResponse(int messageCode, JSONArray response) {
        super.onServerResponse(messageCode, response);

        // The refresh spinner stops for every response code, including ones this switch ignores.
        AppUtils.setRefreshing(refreshLayout, false);

        switch (messageCode) {
            case 1612:
                showWishes(response);

                break;

            case 1614:
                // Removal happens only if the pending wish is still in the current list. Otherwise
                // the list and the dialog are left as they are.
                if (pendingDeleteWish != null && wishes != null && wishes.contains(pendingDeleteWish)) {
                    wishes.remove(pendingDeleteWish);
                    wishesAdapter.notifyItemRemoved(pendingDeleteIndex);
                    deleteDialog.dismiss();

                    // Deleting the last wish switches to the empty view, because showWishes treats
                    // null as empty.
                    if (wishes.isEmpty()) {
                        showWishes((JSONArray) null);
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onServerError(int message, int statusCode) {
        super.onServerError(message, statusCode);

        AppUtils.setRefreshing(refreshLayout, false);

        switch (message) {
            case 1612:
                showAlert(R.string.error_generic_list);

                break;

            case 1614:
                // Rebinds all rows, since the wish stays in the list after a failed delete.
                wishesAdapter.notifyDataSetChanged();
                showGenericError();

                break;

            default:
                break;
        }
    }

    protected void configureToolbar(Toolbar toolbar, String title, boolean addCategorySubfragment) {

        toolbar = findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        View backArrow = toolbar.findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(this);

    }

    private void sendRequest(RequestType type, String entityId) {
        Object[] dataToSend = null;

        try {
            if (type == RequestType.GET_WISHES) {
                // Reads the user from Realm only when none is cached yet. Without a user, no
                // payload is built.
                if (currentUser == null) {
                    realm = RealmUtils.checkRealm(realm);
                    currentUser = RealmUtils.readUser(realm, currentUser);
                }

                if (currentUser != null) {
                    dataToSend = MessageBuilder.buildGetSavedWishes(currentUser.getUserId());
                }

            } else if (type == RequestType.DELETE && AppUtils.isStringValid(entityId)) {
                dataToSend = MessageBuilder.buildDeleteWish(entityId);
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // send prepared message to server
        SocketManager.getInstance((HLApp) getApplication())
                .sendMessage(this, this, dataToSend);
    }

    private void showWishes(JSONArray wishesData) {
        if (wishesData == null || wishesData.length() == 0) {
            wishesList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        } else {
            wishesList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            if (wishes == null) {
                wishes = new RealmList<>();

            } else {
                // Cleared in place rather than replaced, so the adapter keeps pointing at the same
                // list object.
                wishes.clear();
            }

            for (int i = 0; i < wishesData.length(); i++) {
                // Items that deserialize to null are skipped, so the list can end up shorter than
                // the JSON array.
                HLWish item = new HLWish().deserializeToClass(wishesData.optJSONObject(i));

                if (item != null) {
                    wishes.add(item);
                }
            }

            wishesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Selects which message sendRequest builds: the saved-wishes list for the current user, or a
     * delete by wish id.
     */
    private enum RequestType {
        GET_WISHES,
        DELETE
    }
}
