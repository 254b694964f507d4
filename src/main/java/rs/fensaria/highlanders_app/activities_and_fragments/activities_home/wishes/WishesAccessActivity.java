/*
 * Gates the wishes feature behind three conditions on the current user: enough hearts, a legacy
 * contact and a preferred interest. While any of them is missing, an inactive layout explains what
 * is missing and offers buttons that open the screens where it can be completed. Once all three
 * hold, the active layout offers creating a wish. Each onResume sends two socket requests and
 * redraws at once from local state. Replies reach onServerResponse, which stores configuration
 * data or the saved-wishes flag and then calls updateViews again. Failures redraw and show a
 * generic alert.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.activities_and_fragments.LegacyContactSelectionActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

public class WishesAccessActivity extends BaseActivity implements View.OnClickListener, ServerMessageListener, ServerResponseListener {

    private View layoutWishesInactive;
    private View layoutWishesActive;

    private View savedWishesBtn;
    private ImageView savedWishesBtnIcon;
    private View savedWishesBtn1;
    private ImageView savedWishesBtn1Icon;

    private View buttonsActionsPreferredLegacy;
    private View layoutBtnLegacy;
    private Button wishesActionBtnLegacy;
    private View buttonsActionsHearts;
    private View layoutBtnPreferred;
    private Button wishesActionBtnFollow;
    private Button wishesActionBtnInvite;

    private TextView completeActionsText;
    private TextView claimInactiveText;

    /**
     * Set only from the saved-wishes reply. It starts false, so both saved-wishes buttons stay
     * hidden until that reply arrives.
     */
    private boolean hasSavedWishes;

    /**
     * Must run in onCreate before any updateViews call, because updateViews dereferences every
     * field assigned here.
     */
    protected void bindViews() {
        layoutWishesInactive = findViewById(R.id.layout_wishes_inactive);
        layoutWishesActive = findViewById(R.id.layout_wishes_active);

        claimInactiveText = findViewById(R.id.claim_inactive);
        completeActionsText = findViewById(R.id.complete_actions);
        buttonsActionsPreferredLegacy = findViewById(R.id.buttons_actions_preferred_legacy);
        layoutBtnLegacy = findViewById(R.id.layout_btn_legacy);
        wishesActionBtnLegacy = findViewById(R.id.wishes_action_btn_legacy);
        layoutBtnPreferred = findViewById(R.id.layout_btn_preferred);
        buttonsActionsHearts = findViewById(R.id.buttons_actions_hearts);
        wishesActionBtnInvite = findViewById(R.id.wishes_action_btn_invite);
        wishesActionBtnFollow = findViewById(R.id.wishes_action_btn_follow);

        savedWishesBtn1 = findViewById(R.id.saved_wishes_btn_1);
        savedWishesBtn1.setOnClickListener(this);
        // Both saved-wishes buttons contain a child with the same id, so each icon is looked up
        // inside its own button; a lookup from the activity root would return the same view for
        // both.
        savedWishesBtn1Icon = savedWishesBtn1.findViewById(R.id.wish_icon_burger);
        savedWishesBtn = findViewById(R.id.saved_wishes_btn);
        savedWishesBtn.setOnClickListener(this);
        savedWishesBtnIcon = savedWishesBtn.findViewById(R.id.wish_icon_burger);

        // Every clickable view uses this activity as its listener, and onClick dispatches on the
        // view id.
        findViewById(R.id.wishes_action_btn_post).setOnClickListener(this);
        wishesActionBtnInvite.setOnClickListener(this);
        wishesActionBtnFollow.setOnClickListener(this);
        findViewById(R.id.wishes_action_btn_legacy).setOnClickListener(this);
        findViewById(R.id.wishes_action_btn_pref_interest).setOnClickListener(this);

        findViewById(R.id.create_wish_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    /**
     * serverMessageReceiver is inherited. An existing receiver is reused rather than replaced, and
     * it is pointed back at this activity on every onStart.
     */
    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();

        serverMessageReceiver.setListener(this);
    }

    /**
     * Redraws purely from currentUser and hasSavedWishes, so it can be called repeatedly. Example:
     * a user with enough hearts and a legacy contact but no preferred interest gets the inactive
     * layout, the legacy/preferred button group, the preferred-interest text and only the
     * preferred-interest button.
     */
    protected void updateViews() {
        wishesActionBtnInvite.setVisibility(View.VISIBLE);
        wishesActionBtnFollow.setVisibility(View.VISIBLE);

        // A single missing condition is enough to show the inactive layout.
        if (!currentUser.hasEnoughHeartsForWishes() || !currentUser.hasLegacyContact() || !currentUser.hasAPreferredInterest()) {
            layoutWishesInactive.setVisibility(View.VISIBLE);
            layoutWishesActive.setVisibility(View.GONE);

            savedWishesBtn1.setVisibility(hasSavedWishes ? View.VISIBLE : View.GONE);

            // The legacy/preferred actions take precedence. The hearts actions appear only when
            // both of those are set, so hearts are the only thing missing, and the hearts text is
            // then filled with the literal "1,000".
            if (!currentUser.hasLegacyContact() || !currentUser.hasAPreferredInterest()) {
                buttonsActionsPreferredLegacy.setVisibility(View.VISIBLE);
                buttonsActionsHearts.setVisibility(View.GONE);
            } else {
                buttonsActionsPreferredLegacy.setVisibility(View.GONE);
                buttonsActionsHearts.setVisibility(View.VISIBLE);
                completeActionsText.setText(R.string.wishes_complete_actions_2);
                claimInactiveText.setText(getString(R.string.wishes_inactive_hearts, "1,000"));
            }

            // showing missing values specific text only based on selection of missing value
            if (currentUser.hasLegacyContact() || currentUser.hasAPreferredInterest()) {
                if (!currentUser.hasLegacyContact()) { // no LEGACY, but PREF
                    // When canRequestLegacyContact is false, the text switches to the pending
                    // wording and the button is disabled with a pending label. This keeps a second
                    // request from being started from this screen.
                    claimInactiveText.setText(currentUser.canRequestLegacyContact() ? R.string.wishes_inactive_legacy :
                            R.string.wishes_inactive_legacypending);
                    completeActionsText.setVisibility(View.VISIBLE);
                    layoutBtnLegacy.setVisibility(View.VISIBLE);
                    wishesActionBtnLegacy.setText(!currentUser.canRequestLegacyContact() ? R.string.wishes_inactive_legacypending_btn :
                            R.string.wishes_btn_legacy_contact);
                    wishesActionBtnLegacy.setEnabled(currentUser.canRequestLegacyContact());

                    layoutBtnPreferred.setVisibility(View.GONE);
                    completeActionsText.setText(R.string.wishes_complete_action);
                } else if (!currentUser.hasAPreferredInterest()) { // only PREF missing, but LEGACY set
                    claimInactiveText.setText(R.string.wishes_inactive_pref);
                    completeActionsText.setVisibility(View.VISIBLE);
                    layoutBtnLegacy.setVisibility(View.GONE);
                    layoutBtnPreferred.setVisibility(View.VISIBLE);
                    completeActionsText.setText(R.string.wishes_complete_action);
                }
            } else { // both PREF & LEGACY are missing
                // Both prerequisites are missing here, so both buttons are shown, and the legacy
                // button follows the same pending rule as above.
                claimInactiveText.setText(R.string.wishes_inactive_legacy_pref);
                layoutBtnLegacy.setVisibility(View.VISIBLE);
                wishesActionBtnLegacy.setText(!currentUser.canRequestLegacyContact() ? R.string.wishes_inactive_legacypending_btn :
                        R.string.wishes_btn_legacy_contact);
                wishesActionBtnLegacy.setEnabled(currentUser.canRequestLegacyContact());

                layoutBtnPreferred.setVisibility(View.VISIBLE);
                completeActionsText.setText(R.string.wishes_complete_actions);
            }
        } else { // user has all things set up
            layoutWishesInactive.setVisibility(View.GONE);
            layoutWishesActive.setVisibility(View.VISIBLE);

            savedWishesBtn.setVisibility(hasSavedWishes ? View.VISIBLE : View.GONE);
        }

        // tinting the saved wishes icons
        if (AppUtils.isOnline(this)) {
            if (AppUtils.hasLollipop()) {
                ColorStateList colorStateList;

                if (AppUtils.hasMarshmallow())
                    colorStateList = getResources().getColorStateList(R.color.state_list_login, null);
                else
                    colorStateList = getResources().getColorStateList(R.color.state_list_login);

                savedWishesBtnIcon.setImageTintList(colorStateList);
                savedWishesBtn1Icon.setImageTintList(colorStateList);
            } else {
                savedWishesBtnIcon.setImageResource(R.drawable.selector_icon_saved_wishes);
                savedWishesBtn1Icon.setImageResource(R.drawable.selector_icon_saved_wishes);
            }
        }
    }

    /**
     * Redraws from whatever local state exists, and only when online.
     */
    @Override
    public void onRequestFailed(int newState) {
        if (AppUtils.isOnline(this))
            updateViews();
    }

    /**
     * Results for request codes 13 (legacy contact) and 7 (post) get no handling beyond the
     * superclass. The screen refreshes through onResume when the user comes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                // The exit slides down while nothing animates in.
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_down);
                break;

            // There is one saved-wishes button in each layout, and both open the same screen. Taps
            // made while offline do nothing.
            case R.id.saved_wishes_btn_1:
            case R.id.saved_wishes_btn:
                if (AppUtils.isOnline(this)) {
                    startActivity(new Intent(this, SavedWishesActivity.class));
                    overridePendingTransition(R.anim.slide_in_up, R.anim.no_animation);
                }
                break;

            case R.id.create_wish_btn:
                WishesActivity.open(this);
                break;

            case R.id.wishes_action_btn_legacy:
                // Request code 13. Returning from this screen triggers onResume, which re-requests
                // data and redraws.
                startActivityForResult(new Intent(this, LegacyContactSelectionActivity.class), 13);
                break;

            case R.id.wishes_action_btn_invite:
                // The final true is passed only by this path. The follow and preferred-interest
                // paths below call startWithUsers instead.
                ProfileActivity.startWithCommunity(this, currentUser.getUserId(), currentUser.getUserCompleteName(),
                        currentUser.getUserAvatarURL(), true);
                break;

            case R.id.wishes_action_btn_post:
                startActivityForResult(new Intent(this, CreatePostActivityMod.class), 7);
                break;

            case R.id.wishes_action_btn_follow:
                ProfileActivity.startWithUsers(this, currentUser.getUserId(), currentUser.getUserCompleteName(),
                        currentUser.getUserAvatarURL());
                break;

            case R.id.wishes_action_btn_pref_interest:
                // Opens the same users view as the follow button, but passes getCompleteName and
                // getAvatarURL rather than the getUser-prefixed getters.
                ProfileActivity.startWithUsers(this, currentUser.getUserId(), currentUser.getCompleteName(),
                        currentUser.getAvatarURL());
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_access);
        // setRootContent is called before bindViews, so the root is registered before any child
        // lookups.
        setRootContent(R.id.root_content);
        bindViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The requests are sent before updateViews, so the first redraw uses cached user data and
        // the current hasSavedWishes. The replies redraw again when they arrive.
        AnalyticsTracker.trackScreen(this, "WelcomeWish");
        requestWishesSummary();
        requestUserWishes();
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart rebinds the listener each time the activity becomes visible
        // again.
        registerMessageReceiver();
    }

    @Override
    public void onServerResponse(final int messageTag, final JSONArray response) {
        super.onServerResponse(messageTag, response);

        // A null reply is treated as a server error with code 0, whatever the tag.
        if (response == null) {
            onServerError(messageTag, 0);
        } else {
            switch (messageTag) {
                // An empty array also counts as an error. Otherwise only the first object is
                // stored, inside a Realm transaction, and the redraw also runs inside that
                // transaction.
                case 1822: // configuration data
                    if (response.length() == 0)
                        onServerError(messageTag, 0);
                    else {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                currentUser.saveConfigurationData(response.optJSONObject(0));

                                if (AppUtils.isOnline(WishesAccessActivity.this))
                                    updateViews();
                            }
                        });
                    }
                    break;

                case 1612: // saved wishes
                    // Any non-empty array sets the flag. For example, three saved wishes gives
                    // true, while [] gives false and hides the saved-wishes buttons again.
                    hasSavedWishes = response.length() > 0;
                    updateViews();
                    break;
            }
        }
    }

    @Override
    public void onServerError(int messageTag, int errorCode) {
        // Shows the alert on every error, online or not, while the redraw happens only when
        // online.
        if (AppUtils.isOnline(this))
            updateViews();
        showAlert(R.string.error_generic_update);
    }

    /**
     * Builds the saved-wishes request for the current user id. The reply arrives in
     * onServerResponse under the tag labelled saved wishes.
     */
    private void requestUserWishes() {
        Object[] params = null;

        try {
            params = MessageBuilder.buildGetSavedWishes(currentUser.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, params);
    }

    /**
     * Asks for the wishes summary for the current user through the shared SocketManager, passing
     * this activity as both listener arguments.
     */
    private void requestWishesSummary() {
        Object[] params = null;
        try {
            params = MessageBuilder.getWishesSummary(currentUser.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, params);
    }
}
