/*
 * Drives a sliding bottom sheet of options for one post (edit, delete, hide, report, block, follow
 * or unfollow the author, share) and turns each choice into a socket request, an editor launch or
 * a share. bindViews must run first to find the panel and wire the buttons to onClick. bindPost
 * then stores the post id, chooses which options show for the author and for other users, records
 * the follow state and asks the panel handler to expand the sheet. Hide, block and report go
 * through a confirmation dialog whose button calls sendAction, which builds a MessageBuilder
 * message and hands it to SocketManager with this object as listener. Replies handled in
 * handleMessage and handleError are passed to the ItemChangeListener set by setPostListener, while
 * register and unregister attach and detach a local broadcast receiver that uses this object as
 * its listener.
 */
package rs.fensaria.highlanders_app.utility.image;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.CreatePostActivityMod;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.ItemChangeListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLInterests;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.HLUserSettings;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.enums.UnBlockUserEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.utility.SlidingPanelHandler;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * This class provides functionality for user interactions within the bottom sheet of posts.
 * When the sheet is expanded, it provides all the options for user interactions and ontop of that, it's a
 * processor for actions, responses and after-action operations.
 */

public class PostBottomSheet implements Serializable, ServerResponseListener, ServerMessageListener,
        View.OnClickListener, ShareHelper.ShareableProvider {

    /**
     * Kind of request sendAction builds: DELETE, and FLAG with HIDE, build a delete-post message;
     * FLAG with REPORT or BLOCK builds a report or block message; INTEREST builds a follow or
     * unfollow message toward authorId.
     */
    private enum PostAction {
        DELETE,
        FLAG,
        INTEREST
    }

    /**
     * Set by bindPost: UNFOLLOW when the user already follows the post's author, so the follow
     * option acts as unfollow, and FOLLOW otherwise; null until bindPost runs.
     */
    private enum FollowState {
        FOLLOW,
        UNFOLLOW
    }

    /**
     * Host activity, used for the current user, the Realm, dialogs, the broadcast manager and
     * starting the editor.
     */
    private BaseActivity activity;

    /**
     * Option views, assigned only by bindViews when it finds the sliding panel; bindPost sets
     * their visibility on each bind.
     */
    private View editButton;
    private View deleteButton;
    private View hideButton;
    private View reportButton;
    private View blockButton;
    private View unfollowButton;
    private View shareButton;

    /**
     * Label and icon inside the follow option; bindPost switches them between follow and unfollow
     * and skips whichever is null.
     */
    private TextView unfollowText;
    private ImageView unfollowIcon;

    /**
     * Progress view inside the share option, given to ShareHelper through getProgressView.
     */
    private View shareProgress;

    private SlidingUpPanelLayout slidingPanel;

    /**
     * Receives the results of follow, delete and single-post replies in handleMessage; set through
     * setPostListener.
     */
    private ItemChangeListener postListener;
    /**
     * Latest dialog built by showFlagDialog; handleMessage dismisses it on every server reply.
     */
    private com.afollestad.materialdialogs.MaterialDialog flagDialog;

    /**
     * Author id, kept only when the bound post reports isInterest; sendAction builds a follow or
     * unfollow request only when this is a valid string.
     */
    private String authorId = null;
    private String postId;
    /**
     * Web link url of the post, or its content when it has no link; onClick starts a share only
     * when this and the user id are valid.
     */
    private String shareLink = null;

    private FollowState followState = null;

    /**
     * Registered in register for the broadcast_server_response action, with this object as its
     * listener.
     */
    private ServerMessageReceiver receiver;
    private ShareHelper actionHelper;

    /**
     * Built in bindViews around slidingPanel; bindPost posts its expand request to it.
     */
    private SlidingPanelHandler panelHandler;

    /**
     * The receiver and ShareHelper are created here, so register and unregister can use them
     * before bindViews; all views stay null until bindViews.
     */
    public PostBottomSheet(BaseActivity host) {
        activity = host;
        receiver = new ServerMessageReceiver();
        receiver.setListener(this);

        actionHelper = new ShareHelper(host, this);
    }

    /**
     * Called from the flag dialog's button; sendAction turns FLAG with BLOCK into a block request
     * against the post's author.
     */
    private void blockPost() {
        sendAction(PostAction.FLAG, FlagType.BLOCK, null, null);
    }

    private void deletePost() {
        sendAction(PostAction.DELETE, null, null, null);
        //collapse bottom sheet after this method is called
    }

    /**
     * Edit mode makes startEditor pass the current postId to the editor.
     */
    private void openEditor() {
        startEditor(true);

        //collapse bottom sheet after this method is called
    }

    /**
     * Sends either a follow or an unfollow request, whichever followState holds, so with FOLLOW
     * this follows the author.
     */
    private void unfollowUser() {
        sendAction(PostAction.INTEREST, null, null, followState);

        //collapse bottom sheet after this method is called
    }

    /**
     * Hiding is sent as the same delete-post message deletePost uses; see sendAction.
     */
    private void hidePost() {
        sendAction(PostAction.FLAG, FlagType.HIDE, null, null);
    }

    /**
     * Recreates the receiver if it is missing, registers it with the local broadcast manager for
     * broadcast_server_response, then resumes ShareHelper; unregister undoes both.
     */
    public void register() {
        if (receiver == null) {
            receiver = new ServerMessageReceiver();
        }
        receiver.setListener(this);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                .registerReceiver(receiver, new IntentFilter("broadcast_server_response"));

        actionHelper.onResume();
    }

    /**
     * Dispatches the sheet options by view id: edit, delete and follow act at once, while hide,
     * block and report first open a confirmation dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_edit:
                openEditor();
                break;
            case R.id.item_delete:
                deletePost();
                break;
            case R.id.item_hide:
                showFlagDialog(FlagType.HIDE);
                break;
            case R.id.item_block:
                showFlagDialog(FlagType.BLOCK);
                break;
            case R.id.item_report:
                showFlagDialog(FlagType.REPORT);
                break;
            case R.id.item_un_follow:
                unfollowUser();
                break;
            case R.id.item_share:
                // Share runs only when the user id and shareLink are set. Returning here skips
                // collapseSheet.
                if (AppUtils.areStringsValid(new String[]{activity.getCurrentUser().getId(), shareLink})) {
                    actionHelper.initOps(false);
                    return; //prevent calling collapsing sheet - it will be collapsed when action is complete
                }
                break;
            default:
                break;
        }
        // Reached by every option except a share that started, including a share with an invalid
        // user id or link, which does nothing else.
        collapseSheet();
    }

    @Override
    public String getUserID() {
        return activity.getCurrentUser().getId();
    }

    @Override
    public void onRequestFailed(int action) {
        //not used actually
    }

    /**
     * ShareableProvider callback; collapses the sheet that onClick left open when it started a
     * share.
     */
    @Override
    public void afterOps() {
        collapseSheet();
    }

    @Override
    public String getPostOrMessageID() {
        return postId;
    }

    @Override
    public View getProgressView() {
        return shareProgress;
    }

    /**
     * Passing null makes isPanelExpanded fall back to slidingPanel, which gives false when
     * bindViews has not found one.
     */
    public boolean isSheetExpanded() {
        return isPanelExpanded((SlidingUpPanelLayout) null);
    }

    /**
     * Stops ShareHelper and unregisters the receiver; an IllegalArgumentException from
     * unregistering is caught and printed instead of being thrown.
     */
    public void unregister() {
        actionHelper.onStop();

        try {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity)
                    .unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the sliding panel in container and, only when it exists, wires each option to onClick
     * and builds the panel handler; bindPost needs this to have succeeded, since it uses these
     * fields without null checks.
     */
    public void bindViews(View container) {
        slidingPanel = (SlidingUpPanelLayout) container.findViewById(R.id.sliding_post);

        if (null != slidingPanel) {
            slidingPanel.setTouchEnabled(true);

            View sheetLayout = slidingPanel.findViewById(R.id.post_bottom_sheet);

            editButton = sheetLayout.findViewById(R.id.item_edit);
            editButton.setOnClickListener(this);

            deleteButton = sheetLayout.findViewById(R.id.item_delete);
            deleteButton.setOnClickListener(this);

            hideButton = sheetLayout.findViewById(R.id.item_hide);
            hideButton.setOnClickListener(this);
            reportButton = sheetLayout.findViewById(R.id.item_report);
            reportButton.setOnClickListener(this);
            blockButton = sheetLayout.findViewById(R.id.item_block);
            blockButton.setOnClickListener(this);

            unfollowButton = sheetLayout.findViewById(R.id.item_un_follow);
            unfollowButton.setOnClickListener(this);

            unfollowText = (TextView) unfollowButton.findViewById(R.id.text_un_follow);
            unfollowIcon = (ImageView) unfollowButton.findViewById(R.id.icon_un_follow);

            shareButton = sheetLayout.findViewById(R.id.item_share);
            shareButton.setOnClickListener(this);
            shareProgress = shareButton.findViewById(R.id.progress_share);

            panelHandler = new SlidingPanelHandler (slidingPanel);
        }
    }

    /**
     * Any reply first dismisses the flag dialog; the reply's first object is read as data, and
     * types not listed below are ignored.
     */
    @Override
    public void handleMessage(int type, JSONArray response) {
        DialogUtils.dismissDialog(flagDialog);

        JSONObject data = response.optJSONObject(0);
        String id;

        switch (type) {
            case 1506: // follow/unfollow result
                // An unfollow also needs local cleanup: the interest id comes from intID in the
                // reply, or is empty when absent, and is removed from the HLInterests cache.
                if (followState == FollowState.UNFOLLOW) {
                    id = "";

                    if (null != data && data.has("intID")) {
                        id = data.optString("intID", "");
                    }

                    HLInterests.getInstance().removeInterest(id);

                    //remove it from the user's preferred interest too
                    final HLUser user = activity.getCurrentUser();
                    HLUserSettings userSetting = user.getSettings();

                    // When the dropped interest was the user's preferred one, the preferred flag
                    // and setting are cleared, written inside a Realm transaction.
                    if (null != userSetting && userSetting.hasPreferredInterest()
                            && user.getPreferredInterest().getId().equals(id)) {
                        activity.getRealm()
                                .executeTransaction(new io.realm.Realm.Transaction() {
                                    @Override
                                    public void execute(io.realm.Realm realm) {
                                        user.setHasAPreferredInterest(false);

                                        if (null != user.getSettings()) {
                                            user.getSettings().setPreferredInterest(null);
                                        }
                                    }
                                });
                    }
                }

                // Reports the outcome to the listener with true when the request was a follow and
                // false when it was an unfollow.
                if (null != followState && null != postListener) {
                    postListener.onResultReady(postId,
                            followState == FollowState.FOLLOW);
                }
                break;
            case 1812: // post deleted
                postListener.onItemRemoved(postId);
                break;
            case 1109: // single post received
                // Passes on the _id of the first object in the reply; optString gives an empty
                // string when the key is absent.
                JSONObject postJSON = response.optJSONObject(0);
                id = postJSON.optString("_id");
                postListener.onItemAdded(id);
                break;
        }
    }

    /**
     * Only outside HomeActivity, and only for the listed request types, hides the loading
     * indicator; every other case ignores the error.
     */
    @Override
    public void handleError(int type, int errorCode) {
        //don't call this in Post home - only in Post details
        if (!(activity instanceof HomeActivity)) {
            switch (type) {
                case 1109:
                case 1112:
                case 1812:
                    activity.hideLoading();
                    break;
            }
        }
    }

    public void setPostListener(ItemChangeListener listener) {
        postListener = listener;
    }

    /**
     * Reads the post from the HLPosts cache; a missing post makes all three flags false, so the
     * author sees only delete and others see hide, report and block, with share hidden. Example: a
     * non-author with an interest post they already follow sees hide, report and the follow option
     * labelled unfollow with the close icon, while block is hidden.
     */
    public void bindPost(String id, boolean isAuthor) {
        Post post = HLPosts.getInstance().getPost(id);

        boolean isEditable = (null != post && post.isEditable());
        boolean hasInterest = (null != post && post.isInterest());
        boolean isExisting = (null != post && post.isYouFollow());

        editButton.setVisibility(isAuthor && isEditable ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(isAuthor ? View.VISIBLE : View.GONE);

        // Recomputed on each bind so that sendAction acts on the post now shown.
        followState = isExisting ? FollowState.UNFOLLOW : FollowState.FOLLOW;
        authorId = hasInterest ? post.getAuthorId() : null;

        //options for posts of other users
        hideButton.setVisibility(!isAuthor ? View.VISIBLE : View.GONE);
        reportButton.setVisibility(!isAuthor ? View.VISIBLE : View.GONE);

        blockButton.setVisibility(!isAuthor && !hasInterest ? View.VISIBLE : View.GONE);
        unfollowButton.setVisibility(!isAuthor && hasInterest ? View.VISIBLE : View.GONE);

        if (null != unfollowText) {
            unfollowText.setText(isExisting ? R.string.action_unfollow : R.string.action_follow);
        }

        if (null != unfollowIcon) {
            unfollowIcon.setImageResource(isExisting ? R.drawable.ic_close_black :
                    R.drawable.ic_bottomsheet_plus);
        }

        //handle media existence
        boolean mediaExists = post != null
                && (post.isAudioPost() || post.isPicturePost() || post.isVideoPost() || post.hasWebLink());
        // Share shows only for audio, picture, video or web-link posts.
        shareButton.setVisibility(mediaExists ? View.VISIBLE : View.GONE);

        if (post != null) {
            // Web-link posts share the link url; other posts share their content.
            shareLink = post.hasWebLink() ? post.getWebLinkUrl() : post.getContent();
        }

        // Message 0 tells the panel handler to expand the panel. This needs bindViews to have
        // found the panel, or panelHandler is null here.
        Message msg = new Message();
        msg.what = 0;
        panelHandler.sendMessage(msg);

        // Id that every later action, editor launch and reply handler reads; it is stored even
        // when the post is not in the cache.
        postId = id;
    }

    /**
     * Attempt to collapse the panel if it was expanded.
     *
     * @return {@code true} if the panel was expanded and it was collapsed, {@code false} otherwise.
     */
    public boolean collapseSheet() {
        boolean hasToClose = (null != slidingPanel && isPanelExpanded(slidingPanel));

        if (hasToClose) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }

        return hasToClose;
    }

    /**
     * Checks the given panel, or slidingPanel when null is passed; returns false when neither
     * exists.
     */
    public boolean isPanelExpanded(SlidingUpPanelLayout panel) {
        if (null != panel) {
            return panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        }
        else {
            return null != slidingPanel && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        }
    }

    /**
     * Starts CreatePostActivityMod for a result with request code 7; in edit mode the post id goes
     * in extra_param_1, otherwise no id is passed.
     */
    private void startEditor(boolean editMode) {
        Intent intent = new Intent (activity, CreatePostActivityMod.class);
        if (editMode) {
            intent.putExtra("extra_param_1", postId);
        }

        activity.startActivityForResult(intent, 7);
    }

    /**
     * Chooses both the dialog text and the request sendAction builds: HIDE is sent as a delete,
     * BLOCK targets the post's author, REPORT needs a reason.
     */
    private enum FlagType {
        REPORT,
        HIDE,
        BLOCK
    }

    /**
     * Builds a new dialog on each call, fills its title, message and button text for the type and
     * binds the positive button to the matching action; with a null type or a null dialog nothing
     * is shown.
     */
    private void showFlagDialog(final FlagType type) {
        int dialogTitle = -1, dialogMessage = -1, buttonText = -1;
        flagDialog = DialogUtils.createDialog(activity, R.layout.custom_dialog_flag_post);

/* in flag dialog, create edit field to obtain reason and insert that reason into flag message.
send that message. */
        if (null != type) {
            switch (type) {
                case HIDE:
                    buttonText = R.string.action_hide;
                    dialogTitle = R.string.option_post_hide;
                    dialogMessage = R.string.flag_hide_post_message;
                    break;
                case BLOCK:
                    buttonText = R.string.action_block;
                    dialogTitle = R.string.option_post_block;
                    dialogMessage = R.string.flag_block_user_message;
                    break;
                case REPORT:
                    buttonText = R.string.action_report;
                    dialogTitle = R.string.flag_report_post_title;
                    dialogMessage = R.string.flag_report_post_message;
                    break;
            }

            if (null != flagDialog) {
                View view = flagDialog.getCustomView();
                if (null != view) {
                    ((TextView) view.findViewById(R.id.dialog_flag_title))
                            .setText(dialogTitle);
                    ((TextView) view.findViewById(R.id.dialog_flag_message))
                            .setText(dialogMessage);

                    final View errorMessage = view.findViewById(R.id.error_empty_message);
                    final EditText reportEdit = (EditText) view.findViewById(R.id.report_post_edittext);
                    // The reason field is shown only for reports.
                    reportEdit.setVisibility(type == FlagType.REPORT ? View.VISIBLE : View.GONE);
                    reportEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void afterTextChanged(Editable s) {
                            //hide error message if its visible
                            if(errorMessage.getAlpha() == 1 && s.length() > 0){
                                errorMessage.animate().alpha(0f).setDuration(200).start();
                            }
                        }
                    });

                    Button actionButton = (Button) view.findViewById(R.id.button_positive);
                    actionButton.setText(buttonText);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hide and block send at once without dismissing the dialog, which
                            // handleMessage dismisses when a reply arrives; a report is sent only
                            // when AppUtils.isStringValid accepts the reason, otherwise the error
                            // fades in.
                            switch (type) {
                                case HIDE:
                                    hidePost();
                                    break;
                                case BLOCK:
                                    blockPost();
                                    break;

                                case REPORT:
                                    String message = reportEdit.getText().toString();

                                    if(AppUtils.isStringValid(message)) {
                                        reportPost(message);
                                    } else {
                                        errorMessage.animate().alpha(1f).setDuration(200).start();
                                    }
                                    break;
                            }
                        }
                    });

                    Button cancel = (Button) view.findViewById(R.id.button_negative);
                    cancel.setText(R.string.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flagDialog.dismiss();
                        }
                    });
                }

                flagDialog.show();

                // The sheet is collapsed as soon as the dialog opens.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }

    private void reportPost(String reason) {
        sendAction(PostAction.FLAG, FlagType.REPORT, reason, null);
    }

    /**
     * Builds the socket message from the current user, postId and the arguments, then sends it
     * through SocketManager with this object as listener. Example: FLAG with REPORT and a valid
     * reason builds a post report only when the post is cached; INTEREST builds a message only
     * when follow is set and authorId is valid.
     */
    private void sendAction(PostAction what, FlagType type, String reason, FollowState follow) {
        Post post = HLPosts.getInstance().getPost(postId);
        Object[] object = null;

        if (null != what) {
            try {
                HLUser user = activity.getCurrentUser();

                if (null != user) {
                    // Hide uses the same delete-post message as delete, and neither needs the post
                    // to be cached.
                    if (what == PostAction.DELETE || (what == PostAction.FLAG && type == FlagType.HIDE)) {
                        object = MessageBuilder.buildDeletePost(user.getId(), postId);
                    }
                    else if (what == PostAction.INTEREST) {
                        if (null != follow && AppUtils.isStringValid(authorId)) {
                            object = follow == FollowState.UNFOLLOW ?
                                    MessageBuilder.buildUnfollow(MessageBuilder.FollowType.FOLLOWING,
                                            user.getId(), authorId) :
                                    MessageBuilder.buildFollow(MessageBuilder.FollowType.FOLLOWING,
                                            user.getId(), authorId);
                        }
                    }
                    else if (null != type && null != post) {
                        // Report and block need the cached post; block targets post.getAuthorId()
                        // rather than authorId, which bindPost keeps only for interest posts.
                        switch (type) {
                            case REPORT:
                                if (AppUtils.isStringValid(reason)) {
                                    object = MessageBuilder.buildReport (MessageBuilder.MessageTarget.POST,
                                            activity.getCurrentUser().getId(), postId, reason);
                                }
                                break;
                            case BLOCK:
                                object = MessageBuilder.blockUnblockUser(activity.getCurrentUser().getId(),
                                        post.getAuthorId(), UnBlockUserEnum.BLOCK);
                                break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SocketManager
                    .getInstance((HLApp)activity.getApplication()).sendMessage (PostBottomSheet.this,
                    activity, object);
        }
    }
}
