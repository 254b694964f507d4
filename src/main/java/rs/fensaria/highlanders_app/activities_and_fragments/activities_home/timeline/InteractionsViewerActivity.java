/*
 * Shows the hearts, comments and shares of one post in switchable tabs, plus a 'pin' tab of the
 * user's lists to which the post can be added or from which it can be removed. A tab tap sets
 * selectedTabId and runs showSelectedTab, which fills the list from cached post data. Through
 * refreshCurrentTab and loadInteractions it may also send a socket request, whose reply reaches
 * onServerResponse and then updateInteractionData or the comment, heart and list handlers. The
 * shown flags, selectedTabId, the global HLApp page counters and lastResponse are shared by these
 * steps. Comment edits and replies go through PostOverlayActionActivity and return in
 * onActivityResult.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.timeline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Predicate;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import app.adapters.CommentsAdapter;
import app.adapters.InteractHeartsAdapter;
import app.adapters.InteractSharesAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.PageCallbacks;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.InteractionComment;
import rs.fensaria.highlanders_app.models.InteractionHeart;
import rs.fensaria.highlanders_app.models.InteractionPost;
import rs.fensaria.highlanders_app.models.InteractionShare;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.AsyncJsonParser;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.utility.LoadMoreScrollListener;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.SlidingPanelHandler;
import rs.fensaria.highlanders_app.utility.image.PostActionListener;
import rs.fensaria.highlanders_app.utility.image.EventBus;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Activity showing hearts, comments, shares and lists of a given post.
 */
public class InteractionsViewerActivity extends BaseActivity implements View.OnClickListener,
                                        ServerMessageListener,
                                        PostActionListener,
                                        AsyncJsonParser.ContactListTaskListener,
                                        InteractHeartsAdapter.OnProfileClickListener,
                                        InteractSharesAdapter.OnProfileClickListener,
                                        CommentsAdapter.Listener,
                                        ServerResponseListener {

    /**
     * Log tag passed to Logger.error when building a request message fails.
     */
    public static final String TAG = InteractionsViewerActivity.class.getCanonicalName();
    
    /**
     * View displaying the different options and information for this post.
     */
    private View mainContainer;
    
    /**
     * View containing hearts, comments and shares items.
     */
    private View interactionsWrapper;
    
    /**
     * View containing interaction items.
     */
    private RecyclerView interactionsRecView;
    /**
     * showSelectedTab and updateTriangles do nothing (or hide every triangle) until both this and
     * interactionsRecView are set in onCreate.
     */
    private LinearLayoutManager layoutManager;
    
    /**
     * Interactions' adapters.
     */
    private InteractHeartsAdapter heartsAdapter;
    private InteractSharesAdapter sharesAdapter;
    private CommentsAdapter commentsAdapter;
    
    /**
     * View containing the stats for comments, hearts and shares.
     */
    private View bottomSection;

    /**
     * Views for counts of hearts, comments and shares
     */
    private TextView heartsCountView;
    /**
     * The three count views are refreshed together by updateCounts; the comments one is also set
     * directly in updateCommentCount after a deletion.
     */
    private TextView commentsCountView;
    private TextView sharesCountView;
    
    /**
     * Icons referring to hearts, comments and shares
     */
    private ImageView heartsIcon;
    private ImageView commentsIcon;
    private ImageView sharesIcon;

    /**
     * Drawables for the icons transition
     */
    private TransitionDrawable heartsTransition;
    /**
     * Each transition field must be read again from its icon whenever that icon gets a new image
     * resource, because a new resource gives the icon a new drawable. updateCommentCount does this
     * for the comments icon, and addToList and removeFromList do it for pinTransition.
     */
    private TransitionDrawable commentsTransition;
    private TransitionDrawable sharesTransition;

    /**
     * Views for the triangles referring to the currently selected tab/item
     */
    private ImageView heartsTriangle;
    /**
     * updateTriangles shows at most one of the four triangles at a time.
     */
    private ImageView commentsTriangle;
    private ImageView sharesTriangle;

    /**
     * Placeholder that opens the overlay for adding a new comment.
     */
    private View commentPlaceholder;
    
    /**
     * INFO: the following fields refer to the UI when revealed through the 'pin' icon
     * ({@link #sendListAction(MessageBuilder.ListAction, String)} for further reference).
     */
    
    /**
     * View containing lists items.
     */
    private View listsView;
    /**
     * Holds one row per list name, built by addListView; each row has the absolute hash code of
     * its name as view ID and the name itself as tag.
     */
    private ViewGroup listsContainer;
    
    /**
     * Dialog for creating a new list.
     */
    private MaterialDialog listDialog;
    
    /**
     * Selected values for single list's event.
     */
    private String selectedListName;
    /**
     * View ID of the tapped list row, kept with selectedListName until the 1301 or 1302 reply, so
     * that addToListById or removeFromListById can find that row again.
     */
    private int selectedListId;

    /**
     * Lists UI elements.
     */
    private ImageView listsTriangle;
    private ImageView pinIcon;
    /**
     * Replaced whenever pinIcon gets a new image in addToList or removeFromList.
     */
    private TransitionDrawable pinTransition;
    
    /**
     * Bottom sheet with COMMENT options' items.
     */
    private View replyItem;
    /**
     * Visibility of the reply, edit and delete items is set for each comment in onDotsClicked.
     */
    private View editItem;
    private View deleteItem;
    /**
     * Opened through bottomSheetHandler from onDotsClicked; closed by collapseSlidingPanel, by
     * onBackPressed, or by a tap on a tab or on the background.
     */
    private SlidingUpPanelLayout slidingPanel;
    private SlidingPanelHandler bottomSheetHandler;
    
    /**
     * Selected comment upon clicking over the "triple-dot" icon.
     */
    private InteractionComment selectedComment;
    
    /**
     * Selected post and other info that is required by the flow.
     */
    private String postId;
    /**
     * Padding array from extra_param_1. setupPaddings uses index 0 as the top and index 1 as the
     * bottom padding of mainContainer, so it needs at least two entries; null skips all padding.
     */
    private int[] contentPadding;
    /**
     * Resolved from postId in readIntentExtras, and again in onResume when still null. onCreate,
     * the tab code and the list handlers use it without a null check.
     */
    private Post post;
    
    /**
     * List of current interactions broken down by type.
     */
    private List<InteractionHeart> heartItems = new ArrayList<>();
    /**
     * Each item list is filled in place with clear plus addAll wherever its tab data changes; a
     * new list is created only if the field is null.
     */
    private List<InteractionComment> commentItems = new ArrayList<>();
    private List<InteractionShare> shareItems = new ArrayList<>();
    
    /**
     * Interaction type shown when the page is opened.
     */
    private InteractionPost.Type interactionType;
    
    /**
     * Last server response.
     */
    private JSONArray lastResponse;
    
    /**
     * Flags for content type currently being shown.
     */
    boolean heartsShown = false;
    /**
     * showSelectedTab makes at most one of these flags true, while onPause and onActivityResult
     * clear all four. Tapping the tab whose flag is already true finishes the page instead of
     * reloading it.
     */
    boolean commentsShown = false;
    boolean sharesShown = false;
    boolean listsShown = false;
    
    /**
     * TAB view ID that is currently selected.
     */
    private int selectedTabId = -1;

    /**
     * Loading more items is pending.
     */
    private boolean loadMorePending = false;

    /**
     * Items count for last response.
     */
    private int lastItemCount = 0;

    /**
     * Set by onHeartClicked before the heart request goes out. applyHeartResponse reads it and
     * resets it to NONE when the 1113 reply names a known comment.
     */
    private HeartAction pendingHeartAction = HeartAction.NONE;


    /**
     * Displays top-level view with transitions.
     * @param savedInstanceState Typical {@link Bundle} instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interactions_rvs);
        // A tap outside the content closes the page (see onClick).
        findViewById(R.id.root_content).setOnClickListener(this);

        // transitions' support
        if (AppUtils.hasLollipop()) {
            getWindow().setEnterTransition(new Fade());
            getWindow().setExitTransition(new Fade());
        }

        EventBus.getInstance(this).register(this);

        // Must run before the view setup below: it sets postId, post, contentPadding and
        // selectedTabId, and the icon setup here reads post without a null check.
        readIntentExtras();

        // Sets slidingPanel and the sheet items; onBackPressed, isSlidingPanelExpanded and
        // collapseSlidingPanel read slidingPanel directly.
        initBottomSheet();

        mainContainer = findViewById(R.id.main_container);
        interactionsWrapper = findViewById(R.id.interactions_wrapper);
        // Stays hidden until showSelectedTab or updateInteractionData shows an interaction tab.
        interactionsWrapper.setVisibility(View.GONE);

        interactionsRecView = findViewById(R.id.interactions_rec_view);
        interactionsRecView.setHasFixedSize(false);
        // Set the pending flag only after the request is sent. The flag only matters when the
        // reply arrives later in onServerResponse, which then parses the reply asynchronously
        // instead of replacing the data.
        interactionsRecView.addOnScrollListener(new LoadMoreScrollListener() {
            @Override
            public void onLoadMore() {
                loadInteractions(true);
                loadMorePending = true;
            }
        });

        // The adapters receive the item lists here. The rest of the page refills those same list
        // objects with clear and addAll instead of assigning new ones.
        heartsAdapter = new InteractHeartsAdapter(heartItems);
        heartsAdapter.setHasStableIds(true);

        // Takes post as it is at this moment; onResume hands it the current post again through
        // setPost.
        commentsAdapter = new CommentsAdapter(commentItems, currentUser, post);
        commentsAdapter.setHasStableIds(true);

        sharesAdapter = new InteractSharesAdapter(shareItems);
        sharesAdapter.setHasStableIds(true);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        interactionsRecView.setLayoutManager(layoutManager);
        // The hearts adapter is only the initial one; showSelectedTab and refreshCurrentTab swap
        // in the adapter of the chosen tab.
        interactionsRecView.setAdapter(heartsAdapter);

        bottomSection = findViewById(R.id.bottom_section);
        heartsCountView = findViewById(R.id.count_hearts_post);
        commentsCountView = findViewById(R.id.count_comments);
        sharesCountView = findViewById(R.id.count_shares);

        listsView = findViewById(R.id.lists_rv);
        listsContainer = findViewById(R.id.lists_item_container);

        // Opens the dialog for a new list (see showCreateListDialog).
        findViewById(R.id.create_new_btn).setOnClickListener(this);

        // The four tab buttons, the background and the sheet items all go through onClick, which
        // picks the case by view ID.
        findViewById(R.id.button_hearts).setOnClickListener(this);
        findViewById(R.id.button_comments).setOnClickListener(this);
        findViewById(R.id.button_shares).setOnClickListener(this);
        findViewById(R.id.button_pin).setOnClickListener(this);

        heartsIcon = findViewById(R.id.icon_hearts);
        // Orange variant when getHeartsLeft is non-null and above zero; null or 0 gives the plain
        // one.
        heartsIcon.setImageResource(post.getHeartsLeft() != null && post.getHeartsLeft() > 0
                                            ? R.drawable.transition_hearts_orange
                                            : R.drawable.transition_hearts);
        // The icon resources are TransitionDrawables. Cross-fade makes the first layer fade out
        // while the second fades in.
        heartsTransition = (TransitionDrawable) heartsIcon.getDrawable();
        heartsTransition.setCrossFadeEnabled(true);

        commentsIcon = findViewById(R.id.icon_comments);
        // Each icon's orange variant follows the post's own flag: comments left, shares done,
        // lists present.
        commentsIcon.setImageResource(post.isYouLeftComments() ? R.drawable.transition_comments_orange : R.drawable.transition_comments);
        commentsTransition = (TransitionDrawable) commentsIcon.getDrawable();
        commentsTransition.setCrossFadeEnabled(true);

        sharesIcon = findViewById(R.id.icon_shares);
        sharesIcon.setImageResource(post.isYouDidShares() ? R.drawable.transition_shares_orange : R.drawable.transition_shares);
        sharesTransition = (TransitionDrawable) sharesIcon.getDrawable();
        sharesTransition.setCrossFadeEnabled(true);

        pinIcon = findViewById(R.id.icon_pin);
        pinIcon.setImageResource(post.hasLists() ? R.drawable.transition_pin_orange : R.drawable.transition_pin);
        pinTransition = (TransitionDrawable) pinIcon.getDrawable();
        pinTransition.setCrossFadeEnabled(true);

        heartsTriangle = findViewById(R.id.triangle_hearts);
        commentsTriangle = findViewById(R.id.triangle_comments);
        sharesTriangle = findViewById(R.id.triangle_shares);
        listsTriangle = findViewById(R.id.triangle_lists);

        commentPlaceholder = findViewById(R.id.comment_placeholder);
        commentPlaceholder.setOnClickListener(this);
    }

    /**
     * Refreshes post data and shows the selected tab on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, "ViewMemoryInteractions");
        getWindow().setWindowAnimations(0); // remove animations for resume
        // Empty here; a subclass can override it to run extra work on each resume.
        onResumeHook();

        // post is fetched again only when readIntentExtras found none.
        if (AppUtils.isStringValid(postId) && null == post) {
            post = HLPosts.getInstance().getPost(postId);
        }

        if (null != post) {
            // Keeps the comments adapter on the latest post object and redraws the three counts.
            commentsAdapter.setPost(post);
            updateCounts();
        }

        // onPause clears every shown flag, so this reopens the remembered selectedTabId on each
        // resume. Without that reset, showSelectedTab would find its flag already set and finish
        // the page. When selectedTabId is still -1, nothing is shown.
        if (!heartsShown && !commentsShown && !sharesShown && !listsShown) {
            showSelectedTab();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reattaches this page as listener on every start; padding is reapplied from
        // contentPadding each time.
        startMessageReceiver();
        setupPaddings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the stored intent; readIntentExtras runs only in onCreate, so later resumes keep
        // the values read then.
        setIntent(null);

        // Records the shown tab. When none of the three interaction tabs is shown, including the
        // lists tab, PIN is recorded.
        interactionType = heartsShown ? InteractionPost.Type.HEARTS :
                          commentsShown ? InteractionPost.Type.COMMENT :
                          sharesShown ? InteractionPost.Type.SHARE : InteractionPost.Type.PIN;

        heartsShown = false;
        commentsShown = false;
        sharesShown = false;
        listsShown = false;
        // Empty pause counterpart of onResumeHook.
        onPauseHook();
    }

    /**
     * Reads passed extras from parent.
     */
    protected void readIntentExtras() {
        // Extras: extra_param_1 is the padding array, extra_param_2 an InteractionPost.Type,
        // extra_param_3 the post ID. Each one is read only when present.
        Intent intent = getIntent();
        if (null != intent) {
            if (intent.hasExtra("extra_param_1")) {
                contentPadding = intent.getIntArrayExtra("extra_param_1");
            }

            if (intent.hasExtra("extra_param_2")) {
                interactionType = (InteractionPost.Type) intent.getSerializableExtra("extra_param_2");
            }

            if (intent.hasExtra("extra_param_3")) {
                postId = intent.getStringExtra("extra_param_3");
            }

            // post stays null when the ID is missing or blank.
            if (AppUtils.isStringValid(postId)) {
                post = HLPosts.getInstance().getPost(postId);
            }

            // Maps the requested type to its tab button. Any other type keeps selectedTabId at -1,
            // for which showSelectedTab shows nothing.
            if (null != interactionType) {
                switch (interactionType) {
                    case COMMENT:
                        selectedTabId = R.id.button_comments;
                        break;
                    case HEARTS:
                        selectedTabId = R.id.button_hearts;
                        break;
                    case SHARE:
                        selectedTabId = R.id.button_shares;
                        break;
                    case PIN:
                        selectedTabId = R.id.button_pin;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public HLUser getActingUser() {
        return currentUser;
    }

    @Override
    public Realm getRealm() {
        return realm;
    }

    /**
     * Starts receiving server messages.
     */
    protected void startMessageReceiver() {
        // The receiver is created once and reused; setting the listener on each start ties it to
        // this page.
        if (null == serverMessageReceiver) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    /**
     * Returns the current page index (zero-based).
     */
    @Override
    public int getPageIndex() {
        // Converts the 1-based HLApp page counter of the shown tab to 0-based; with the lists tab
        // or no tab it uses 1, which gives 0. Example: commentsPage 3 while comments are shown
        // gives 2.
        return (heartsShown ? HLApp.heartsPage : commentsShown ? HLApp.commentsPage : sharesShown ? HLApp.sharesPage : 1) - 1;
    }

    /**
     * Returns the last item count loaded.
     */
    @Override
    public int getResultCount() {
        // Set in updateInteractionData to the length of the last reply.
        return lastItemCount;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Launching the overlay hid the root content, so it is shown again for every result. This
        // includes request code 19 for a new comment, which needs nothing else here.
        findViewById(R.id.root_content).setVisibility(View.VISIBLE);

        // Only edit (5) and reply (6) results change state.
        if (Activity.RESULT_OK == resultCode && (5 == requestCode || 6 == requestCode)) {
            HLApp.commentsPage = 1; // reset paging for next loads
            // Selects the comments tab and clears all shown flags. onResume runs after this
            // callback, and its showSelectedTab call then reopens comments.
            interactionType = InteractionPost.Type.COMMENT;
            selectedTabId = R.id.button_comments;
            heartsShown = commentsShown = sharesShown = listsShown = false;

            // The overlay returns the server reply as a JSON string in extra_param_1; isRemoved
            // false only redraws the matching comment row.
            String jsonArray = null != data ? data.getStringExtra("extra_param_1") : null;
            if (AppUtils.isStringValid(jsonArray)) {
                try {
                    handleCommentResponse(new JSONArray(jsonArray), false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Closes the page or collapses bottom sheet, respectively.
     */
    @Override
    public void onBackPressed() {
        // A first back press only collapses an open comment sheet; the next one leaves the page.
        if (SlidingUpPanelLayout.PanelState.EXPANDED == slidingPanel.getPanelState()) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Allows to switch among different sections inside the page: hearts, comments, shares or lists.
     * Also provides other functionalities such as closing the {@link Activity} or creating a list.
     * @param view The clicked section.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.item_reply:
                // show overlay to reply
                onReplyClicked(selectedComment);
                break;

            case R.id.item_edit:
                // show overlay to edit
                startOverlayAction(true);
                break;

            case R.id.item_delete:
                deleteComment();
                break;

            case R.id.comment_placeholder:
                // show overlay to add a new comment
                startOverlayAction(false);
                break;

            case R.id.button_comments:
            case R.id.button_pin:
                // In both cases an open comment sheet is collapsed first and nothing else happens.
                // Otherwise the lists tab always opens, while comments open only when the post has
                // at least one.
                if (isSlidingPanelExpanded()) {
                    collapseSlidingPanel();

                } else if (view.getId() == R.id.button_pin || post.getCountComments() > 0) {
                    selectedTabId = view.getId();
                    showSelectedTab();
                }
                break;

            case R.id.button_hearts:
            case R.id.button_shares:
                // Hearts and shares open only when isShowHeartsSharesDetails holds and the
                // matching count is above zero; for example, with 0 shares a shares tap does
                // nothing.
                if (isSlidingPanelExpanded()) {
                    collapseSlidingPanel();

                } else if (null != post && post.isShowHeartsSharesDetails()) {
                    boolean hasHearts = post.getCountHeartsPost() > 0;
                    boolean hasShares = post.getCountShares() > 0;
                    if (view.getId() == R.id.button_hearts ? hasHearts : hasShares) {
                        selectedTabId = view.getId();
                        showSelectedTab();
                    }
                }
                break;

            case R.id.root_content:
                // A background tap closes an open sheet; otherwise it ends the page with
                // RESULT_CANCELED.
                if (isSlidingPanelExpanded()) {
                    collapseSlidingPanel();

                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;

            case R.id.create_new_btn:
                showCreateListDialog();
                break;

            default:
            break;
        }
    }

    @Override
    public void collapseSlidingPanel() {
        // Only an expanded panel is collapsed; other panel states are left as they are.
        if (SlidingUpPanelLayout.PanelState.EXPANDED == slidingPanel.getPanelState()) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Handles server responses for interactions, comments and lists.
     * @param code Server code corresponding to a given request.
     * @param response Server response.
     */
    @Override
    public void onServerResponse(int code, JSONArray response) {
        super.onServerResponse(code, response);

        // Stored before the switch because updateInteractionData and the parser read the reply
        // from this field.
        lastResponse = response;

        switch (code) {
            // Interaction pages, by the mapping below: 1101 comments, 1102 shares, 1103 hearts.
            case 1101:
            case 1102:
            case 1103:
                InteractionPost.Type type = 1101 == code ? InteractionPost.Type.COMMENT :
                                            1102 == code ? InteractionPost.Type.SHARE : InteractionPost.Type.HEARTS;
                // A load-more reply is parsed through AsyncJsonParser with this page as listener.
                // A first-page reply updates the shown tab directly and notifies its adapter.
                // loadMorePending stays true until resetLoadingMore is called.
                if (loadMorePending) {
                    AsyncJsonParser parser = new AsyncJsonParser(this, AsyncJsonParser.ContactListType.INTERACTIONS);
                    parser.execute(lastResponse);

                } else {
                    updateInteractionData(realm, false);
                }
                break;

            case 1111:
                // Handled as removal of the comment named in the reply.
                handleCommentResponse(lastResponse, true);
                collapseSlidingPanel(); // hide sliding panel upon operation completion
                break;

            case 1113:
                // Applies the change recorded in pendingHeartAction to the comment named in the
                // reply.
                Toast.makeText(this, R.string.heart_sent_to_comment, Toast.LENGTH_SHORT).show();
                applyHeartResponse(lastResponse);
                collapseSlidingPanel(); // hide sliding panel upon operation completion
                break;

            case 1300:
                // List created: its dialog is closed, and the row for selectedListName is added
                // with a confirmation toast.
                DialogUtils.dismissDialog(listDialog);
                listDialog = null;
                addListView(selectedListName, true);
                break;

            case 1301:
                // 1301 and 1302 confirm adding the post to, or removing it from, the list whose
                // row was last tapped.
                addToListById(selectedListId, selectedListName);
                break;

            case 1302:
                removeFromListById(selectedListId, selectedListName);
                break;

            default:
                break;
        }
    }

    private void applyHeartResponse(final JSONArray response) {
        // Finds the comment only for a one-element reply; otherwise nothing changes and
        // pendingHeartAction keeps its value.
        final InteractionComment comment = findCommentFromResponse(response);

        if (null != comment) {
            final int sign;
            // SEND marks the comment liked and adds one heart; REMOVE unmarks it and subtracts
            // one. sign carries the same +1 or -1 to the author's other comments, while NONE
            // leaves sign at 0 and the comment unchanged.
            switch (pendingHeartAction) {
                case SEND:
                    comment.setYouLiked(true);
                    comment.setTotHearts(comment.getTotHearts() + 1);
                    sign = 1;
                    break;
                case REMOVE:
                    comment.setYouLiked(false);
                    comment.setTotHearts(comment.getTotHearts() - 1);
                    sign = -1;
                    break;
                default:
                    sign = 0;
                    break;
            }

            // Redraws the row only when the comment is in the shown list.
            final int pos = commentItems.indexOf(comment);
            if (-1 != pos) {
                commentsAdapter.notifyItemChanged(pos);
            }

            // Read after the change, so totHearts is the new total.
            final int totHearts = comment.getTotHearts();
            final String authorId = comment.getAuthorId();

            final String commentId = comment.getId();
            // Propagation runs only when a send or remove was pending.
            if (null != pendingHeartAction && HeartAction.NONE != pendingHeartAction) {
                // Other comments by the same author get sign added unless they already show the
                // new total. Example: two comments by one author both show 5; a SEND makes the
                // hearted one 6, and the other, since 5 is not 6, also becomes 6.
                Stream.of(commentItems)
                        .filter(new Predicate<InteractionComment>() {
                            @Override
                            public boolean test(InteractionComment reply) {
                                return null != reply && !reply.getId().equals(commentId) &&
                                        reply.getAuthorId().equals(authorId);
                            }
                        })
                        .forEach(new Consumer<InteractionComment>() {
                            @Override
                            public void accept(InteractionComment reply) {
                                if (reply.getTotHearts() != totHearts) {
                                    reply.setTotHearts(reply.getTotHearts() + sign);

                                    int repliesPos = commentItems.indexOf(reply);
                                    if (-1 != repliesPos) {
                                        commentsAdapter.notifyItemChanged(repliesPos);
                                    }
                                }
                            }
                        });

                HLPosts.getInstance().updateAuthorHeartsForAllPosts(post);
                // The Handler uses the calling thread's Looper, so HeartsUpdateTask runs after
                // this callback returns. It opens its own Realm and applies the same total and
                // sign to the stored posts by this author.
                Handler heartsUpdateHandler = new Handler();
                heartsUpdateHandler.post(new HeartsUpdateTask(this, authorId, totHearts, sign));
            }

            // Cleared once a known comment is handled, so a later 1113 reply without a new tap
            // changes no counts.
            pendingHeartAction = HeartAction.NONE;
        }
    }


    /**
     * Hook that can be used to add the same response procedure inside extensions.
     * It is called on the very first load.
     * @param realm DB instance.
     */
    @Override
    public void onRealmAvailable(Realm realm) {
        // Fills the shown tab from lastResponse without notifying its adapter.
        updateInteractionData(realm, true);
    }

    /**
     * Refreshes counts and visible comments when the given post has changed.
     * @param changedPostId ID of the changed post.
     * @param action Position of the changed comment, or -1 to refresh all of them.
     */
    @Override
    public void onPostChanged(String changedPostId, int action) {
        // Ignores changes to other posts and calls with a blank ID.
        if (AppUtils.areStringsValid(changedPostId, postId) && changedPostId.equals(postId)) {
            updateCounts();

            // The comment list is rebuilt only while the comments tab is shown.
            if (commentsShown) {
                // The size before the reload decides between removal and change. Example: 4
                // comments before and 3 after with action 2 gives notifyItemRemoved(2); with equal
                // sizes row 2 is only redrawn. Values below -1 notify nothing.
                int initSize = null != commentItems ? commentItems.size() : 0;

                if (null == commentItems) {
                    commentItems = new ArrayList<>();

                } else {
                    commentItems.clear();
                }

                commentItems.addAll(HLPosts.getInstance().getVisibleCommentsForPost(postId));

                if (-1 == action) {
                    commentsAdapter.notifyDataSetChanged();

                } else if (action >= 0) {
                    if (initSize > commentItems.size()) {
                        commentsAdapter.notifyItemRemoved(action);

                    } else {
                        commentsAdapter.notifyItemChanged(action);
                    }
                }

                updateTriangles(R.id.triangle_comments);
            }
        }
    }

    @Override
    public void onItemAction(Post post, int position) {
    }

    @Override
    public void onCodeAction(int actionType) {
    }

    /**
     * Hooks that are empty here, called from onResume and onPause.
     */
    public void onResumeHook() {
    }

    public void onPauseHook() {
    }

    @Override
    public void onJsonParsed(JSONArray jsonArray) {
    }

    @Override
    public PageCallbacks getPageCallbacks() {
        return null;
    }

    /**
     * Opens the profile of the author of a heart, comment or share: the own profile on the home
     * screen, any other as a separate profile screen.
     */
    @Override
    public void onProfileClicked(String userId) {
        if (currentUser.getId().equals(userId)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("extra_param_1", 2);
            startActivity(intent);
        } else {
            ProfileActivity.startWithRelation(this, ProfileNavigation.RelationType.NOT_FRIEND, userId, 1);
        }
    }

    public void onCountUpdate(int countHearts) {
    }

    /**
     * Returns the adapter for the visible section.
     * @return See return section for further reference.
     */
    @Override
    public RecyclerView.Adapter getAdapter() {
        // Null while the lists tab or no tab is shown.
        return heartsShown ? heartsAdapter : commentsShown ? commentsAdapter : sharesShown ? sharesAdapter : null;
    }

    @Override
    public void onDotsClicked(InteractionComment comment) {
        // Kept for the reply, edit and delete items, which read it when tapped in onClick.
        selectedComment = comment;

        // Reply shows only when the post accepts comments, and edit only for the user's own
        // comment. Delete shows for the user's own comment or when the user is the post's author.
        replyItem.setVisibility(!post.canCommentPost() ? View.GONE : View.VISIBLE);
        editItem.setVisibility(comment.isActingUserCommentAuthor(currentUser) ? View.VISIBLE : View.GONE);
        deleteItem.setVisibility(comment.isActingUserCommentAuthor(currentUser) || post.isActiveUserAuthor(realm)
                ? View.VISIBLE : View.GONE);

        Message msg = new Message();
        msg.what = 0;
        bottomSheetHandler.sendMessage(msg);
    }

    /**
     * Sends or removes a heart on the given comment.
     * @param comment The comment the heart refers to.
     */
    @Override
    public void onHeartClicked(InteractionComment comment) {
        // The current liked state picks the pending action: a liked comment gets REMOVE, any other
        // SEND. Counts change only when the 1113 reply arrives.
        boolean youLiked = comment.isYouLiked();
        pendingHeartAction = youLiked ? HeartAction.REMOVE : HeartAction.SEND;
        Toast.makeText(this, youLiked ? R.string.removing_heart : R.string.sending_heart, Toast.LENGTH_LONG).show();

        Object[] data = null;
        try {
            data = MessageBuilder.buildCommentHeartMessage(comment, currentUser, postId, youLiked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When building fails nothing is sent, but pendingHeartAction keeps the value set above.
        if (null != data) {
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, data);
        }
    }

    @Override
    public void onReplyClicked(InteractionComment comment) {
        // Opens the overlay in mode 6 with post and comment IDs under request code 6;
        // onActivityResult handles the result and shows the root content again.
        Intent intent = new Intent(this, PostOverlayActionActivity.class);
        intent.putExtra("extra_param_1", postId);
        intent.putExtra("extra_param_2", 6);
        intent.putExtra("extra_param_3", comment.getId());
        startActivityForResult(intent, 6);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
        findViewById(R.id.root_content).setVisibility(View.INVISIBLE);

        // just in case comments were expanded
        collapseSlidingPanel();
    }

    /**
     * Set by the scroll listener in onCreate and cleared only through resetLoadingMore.
     */
    @Override
    public boolean isLoadingMore() {
        return loadMorePending;
    }

    @Override
    public void resetLoadingMore() {
        loadMorePending = false;
    }

    /**
     * On errors connected to interactions, comment hearts and list actions (create, add, remove),
     * a generic error message is shown.
     *
     * @param code Server code corresponding to a given request.
     * @param errorCode Server error code.
     */
    @Override
    public void onServerError(int code, int errorCode) {
        super.onServerError(code, errorCode);

        // 1111 is not listed, so a failed deletion shows no alert here.
        switch (code) {
            case 1101:
            case 1102:
            case 1103:
            case 1113:
            case 1300:
            case 1301:
            case 1302:
                showAlert(R.string.error_generic_list);
                break;
            default:
                break;
        }
    }

    /**
     * Initializes bottom sheet options (for edit/remove comment).
     */
    private void initBottomSheet() {
        slidingPanel = findViewById(R.id.sliding_comment);
        // Sheet items and handler are wired only when the layout has the sliding panel;
        // onDotsClicked uses them directly.
        if (null != slidingPanel) {
            slidingPanel.setTouchEnabled(true);

            View bottomSheet = slidingPanel.findViewById(R.id.comment_bottom_sheet);
            replyItem = bottomSheet.findViewById(R.id.item_reply);
            replyItem.setOnClickListener(this);

            editItem = bottomSheet.findViewById(R.id.item_edit);
            editItem.setOnClickListener(this);

            deleteItem = bottomSheet.findViewById(R.id.item_delete);
            deleteItem.setOnClickListener(this);

            bottomSheetHandler = new SlidingPanelHandler(slidingPanel);
        }
    }

    /**
     * Loads comment corresponding to given ID.
     * @param commentId ID of a comment.
     * @return See return section for further reference.
     */
    private InteractionComment findCommentById(String commentId) {
        // Looks the comment up in HLPosts under this page's postId.
        return HLPosts.getInstance().getCommentInteractionById(postId, commentId);
    }

    /**
     * Finds and loads comment specified in a server response, upon executing CRUD operations.
     * @param response JSON array including comment data.
     * @return See return section for further reference.
     */
    private InteractionComment findCommentFromResponse(JSONArray response) {
        InteractionComment comment = null;
        // Only a reply with exactly one element is read, and its commentID field names the
        // comment; any other reply gives null.
        if (null != response && 1 == response.length()) {
            JSONObject jsonObject = response.optJSONObject(0);
            if (null != jsonObject) {
                comment = findCommentById(jsonObject.optString("commentID"));
            }
        }
        return comment;
    }

    /**
     * Handles server response on positive code for CRUD operations.
     * @param response JSON array including comment data.
     * @param isRemoved State whether the comment has been removed or just changed.
     */
    private void handleCommentResponse(JSONArray response, boolean isRemoved) {
        // Does nothing when the comment is not found.
        InteractionComment comment = findCommentFromResponse(response);
        if (null != comment) {
            updateCommentCount(comment, isRemoved);
        }
    }

    /**
     * Updates comments count and list for a removed or changed comment.
     * @param comment The given comment.
     * @param isRemoved State whether the comment has been removed or just changed.
     */
    private void updateCommentCount(InteractionComment comment, boolean isRemoved) {
        // Acts only when the comment is in the shown list; otherwise count, list and icon stay as
        // they are.
        int position = commentItems.indexOf(comment);

        if (-1 != position) {
            if (isRemoved) {
                // The count goes down by one and is written to the view; for example, 3 becomes 2.
                post.setCountComments(post.getCountComments() - 1);
                commentsCountView.setText(String.valueOf(post.getCountComments()));

                // Remove first, then notify the same position, so adapter and list agree.
                commentItems.remove(position);
                commentsAdapter.notifyItemRemoved(position);

                // update drawable state
                post.setYouLeftComments(post.checkYouLeftComments(currentUser.getId()));
                // Stores the updated post as backup through HLPosts in the page's Realm.
                HLPosts.getInstance().setBackupPost(post, realm);

                if (post.getCountComments() == 1) {
                    commentsAdapter.notifyItemChanged(0);
                }

            } else { // comment just changed
                commentsAdapter.notifyItemChanged(position);
            }

            // The new drawable starts at its first layer, so startTransition(0) moves it at once
            // to the second, the state updateTabTransitions gives the selected comments icon. The
            // field is read again because the old drawable is no longer shown.
            commentsIcon.setImageResource(post.isYouLeftComments() ? R.drawable.transition_comments_orange : R.drawable.transition_comments);
            commentsTransition = (TransitionDrawable) commentsIcon.getDrawable();
            commentsTransition.startTransition(0);
            commentsTransition.setCrossFadeEnabled(true);

            updateTriangles(R.id.triangle_comments);
        }
    }

    private void showSelectedTab() {
        // Does nothing before onCreate has set the list view and layout manager.
        if (null != interactionsRecView && null != layoutManager) {
            // True when the tab's global page counter is still 1; refreshCurrentTab then asks the
            // server for the first page, otherwise the cached data set here is kept. Example:
            // heartsPage 3 means later pages were loaded, so no request is sent.
            boolean mustFetchFirstPage;

            switch (selectedTabId) {
                case R.id.button_hearts:
                    mustFetchFirstPage = HLApp.heartsPage == 1;
                    // Runs before the flags change, so it can reverse the icon of the tab shown
                    // until now.
                    updateTabTransitions(mustFetchFirstPage);

                    // retrieve interactions for current selection
                    if (!heartsShown) {
                        // The comment placeholder shows only on the comments tab.
                        commentPlaceholder.setVisibility(View.GONE);

                        if (heartsAdapter == null) {
                            heartsAdapter = new InteractHeartsAdapter(heartItems);
                        }
                        interactionsRecView.setAdapter(heartsAdapter);

                        if (null == heartItems) {
                            heartItems = new ArrayList<>();

                        } else {
                            heartItems.clear();
                        }
                        // Filled from the post's cached hearts first; a first-page reply may
                        // replace them later in updateInteractionData.
                        heartItems.addAll(post.getInteractionsHeartsPost());
                        heartsAdapter.notifyDataSetChanged();

                        interactionsWrapper.setVisibility(View.VISIBLE);
                        // Interaction tabs hide the lists view; the lists tab does the reverse.
                        listsView.setVisibility(View.GONE);
                        updateTriangles(R.id.triangle_hearts);
                        heartsShown = true;
                        commentsShown = sharesShown = listsShown = false;

                    } else {
                        // just close the panel
                        setResult(Activity.RESULT_OK);
                        finish();
                        // Skips refreshCurrentTab, since the page is closing.
                        return;
                    }
                    break;

                case R.id.button_comments:
                    mustFetchFirstPage = HLApp.commentsPage == 1;
                    updateTabTransitions(mustFetchFirstPage);

                    if (!commentsShown) {
                        commentPlaceholder.setVisibility(View.VISIBLE);

                        if (commentsAdapter == null) {
                            commentsAdapter = new CommentsAdapter(commentItems, currentUser, post);
                        }
                        interactionsRecView.setAdapter(commentsAdapter);

                        if (null == commentItems) {
                            commentItems = new ArrayList<>();

                        } else {
                            commentItems.clear();
                        }
                        // Comments come from the visible comments HLPosts keeps for the post, not
                        // from post.getInteractionsComments as in updateInteractionData.
                        commentItems.addAll(HLPosts.getInstance().getVisibleCommentsForPost(postId));
                        commentsAdapter.notifyDataSetChanged();

                        interactionsWrapper.setVisibility(View.VISIBLE);
                        listsView.setVisibility(View.GONE);
                        updateTriangles(R.id.triangle_comments);
                        heartsShown = sharesShown = listsShown = false;
                        commentsShown = true;

                    } else {
                        // just close the panel
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    }
                    break;

                case R.id.button_shares:
                    mustFetchFirstPage = HLApp.sharesPage == 1;
                    updateTabTransitions(mustFetchFirstPage);

                    if (!sharesShown) {
                        commentPlaceholder.setVisibility(View.GONE);
                        if (sharesAdapter == null) {
                            sharesAdapter = new InteractSharesAdapter(shareItems);
                        }
                        interactionsRecView.setAdapter(sharesAdapter);

                        if (null == shareItems) {
                            shareItems = new ArrayList<>();

                        } else {
                            shareItems.clear();
                        }
                        shareItems.addAll(post.getInteractionsShares());
                        sharesAdapter.notifyDataSetChanged();

                        interactionsWrapper.setVisibility(View.VISIBLE);
                        listsView.setVisibility(View.GONE);
                        updateTriangles(R.id.triangle_shares);
                        heartsShown = commentsShown = listsShown = false;
                        sharesShown = true;

                    } else {
                        // just close the panel
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    }
                    break;

                case R.id.button_pin:
                    // Always true for the lists tab, so its icon switches with no transition time.
                    // refreshCurrentTab has no lists case, so nothing is fetched.
                    updateTabTransitions(true);

                    if (!listsShown) {
                        heartsShown = commentsShown = sharesShown = false;
                        listsShown = true;

                        // recreate lists from data available
                        if (null != currentUser.getFolders() && !currentUser.getFolders().isEmpty()) {
                            // Rows are rebuilt only when the user has folders; with none, existing
                            // rows stay.
                            if (null != listsContainer) {
                                listsContainer.removeAllViews();
                            }

                            for (String listName : currentUser.getFolders()) {
                                // Blank names get no row.
                                if (AppUtils.isStringValid(listName)) {
                                    addListView(listName, false);
                                }
                            }
                        }

                        interactionsWrapper.setVisibility(View.GONE);
                        listsView.setVisibility(View.VISIBLE);
                        updateTriangles(R.id.triangle_lists);
                        mustFetchFirstPage = true;

                    } else {
                        // just close the panel
                        setResult(Activity.RESULT_OK);
                        finish();
                        return;
                    }
                    break;

                default:
                    // With no tab selected, nothing is shown or fetched.
                    mustFetchFirstPage = true;
                    break;
            }

            refreshCurrentTab(mustFetchFirstPage);
        }
    }

    /**
     * Either requests the tab's first page or refills its list from cached post data, depending on
     * mustFetchFirstPage; for the lists tab or no tab it does nothing.
     */
    private void refreshCurrentTab(boolean mustFetchFirstPage) {
        switch (selectedTabId) {
            case R.id.button_hearts:
                if (heartsAdapter == null) {
                    heartsAdapter = new InteractHeartsAdapter(heartItems);
                }
                interactionsRecView.setAdapter(heartsAdapter);
                if (mustFetchFirstPage) {
                    // Sends page -1, the first-page request; the reply comes back through
                    // onServerResponse.
                    loadInteractions(false);

                } else {
                    if (null == heartItems) {
                        heartItems = new ArrayList<>();

                    } else {
                        heartItems.clear();
                    }
                    heartItems.addAll(post.getInteractionsHeartsPost());
                    heartsAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.button_comments:
                if (commentsAdapter == null) {
                    commentsAdapter = new CommentsAdapter(commentItems, currentUser, post);
                }
                interactionsRecView.setAdapter(commentsAdapter);
                if (mustFetchFirstPage) {
                    loadInteractions(false);

                } else {
                    if (null == commentItems) {
                        commentItems = new ArrayList<>();

                    } else {
                        commentItems.clear();
                    }
                    commentItems.addAll(HLPosts.getInstance().getVisibleCommentsForPost(postId));
                    commentsAdapter.notifyDataSetChanged();
                }
                break;

            // The shares adapter is not set here; showSelectedTab, the only caller, attached it
            // before this call.
            case R.id.button_shares:
                if (mustFetchFirstPage) {
                    loadInteractions(false);

                } else {
                    if (null == shareItems) {
                        shareItems = new ArrayList<>();

                    } else {
                        shareItems.clear();
                    }
                    shareItems.addAll(post.getInteractionsShares());
                    sharesAdapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Requests interactions of the selected tab from the server.
     * @param nextPage State whether next page needs to be loaded.
     */
    private void loadInteractions(boolean nextPage) {
        Object[] data = null;
        // -1 asks for the first page. nextPage pre-increments the tab's global HLApp counter, so
        // the counter equals the page requested: with commentsPage at 1, a load-more sends 2 and
        // leaves the counter at 2.
        int page = -1;

        InteractionPost.Type type = null;

        switch (selectedTabId) {
            case R.id.button_hearts:
                type = InteractionPost.Type.HEARTS;
                page = nextPage ? ++HLApp.heartsPage : -1;
                break;

            case R.id.button_comments:
                type = InteractionPost.Type.COMMENT;
                page = nextPage ? ++HLApp.commentsPage : -1;
                break;

            case R.id.button_shares:
                type = InteractionPost.Type.SHARE;
                page = nextPage ? ++HLApp.sharesPage : -1;
                break;

            // For the lists tab or no tab, type stays null, so no request is sent.
            default:
                page = 0;
                break;
        }

        if (null != type) {
            try {
                // User, post ID, type and page make up the request.
                data = MessageBuilder.buildInteractionsMessage(currentUser, postId, type, page);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }

        if (data != null) {
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, data);
        }
    }

    /**
     * Prepares and starts {@link PostOverlayActionActivity} to either add or edit a comment,
     * depending on state of passed flag.
     * @param editing State whether comment is being edited.
     */
    private void startOverlayAction(boolean editing) {
        Intent intent = new Intent(this, PostOverlayActionActivity.class);
        intent.putExtra("extra_param_1", postId);

        // Editing needs selectedComment: it uses mode and request code 5 with the comment ID, plus
        // the parent comment ID for a sub-comment. A new comment uses mode and request code 19.
        if (editing) {
            intent.putExtra("extra_param_2", 5);
            intent.putExtra("extra_param_3", selectedComment.getId());

            if (selectedComment.isSubComment()) {
                intent.putExtra("extra_param_4", selectedComment.getParentCommentID());
            }

            startActivityForResult(intent, 5);

        } else {
            intent.putExtra("extra_param_2", 19);
            startActivityForResult(intent, 19);
        }

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
        // Hidden until onActivityResult shows it again.
        findViewById(R.id.root_content).setVisibility(View.INVISIBLE);

        // just in case comments were expanded
        collapseSlidingPanel();
    }

    /**
     * Deletes a given comment, upon updating Server and DB data.
     */
    private void deleteComment() {
        if (null != selectedComment) {
            Object[] data = null;
            try {
                // The comment is marked not visible locally before the delete request is built;
                // the 1111 reply later removes its row.
                selectedComment.setVisible(false);
                data = MessageBuilder.buildDeleteCommentMessage(selectedComment, currentUser, postId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, data);
        }
    }

    /**
     * Updates tab icons' transitions based on the selected tab.
     * @param mustFetchFirst State whether the first page is going to be fetched; otherwise the
     *                       transition starts with a delay.
     */
    private void updateTabTransitions(boolean mustFetchFirst) {
        if (null != post.getHeartsLeft()) {
            post.getHeartsLeft().intValue();
        }
        post.isYouLeftComments();
        post.isYouDidShares();
        // delay is passed to startTransition, which takes a duration: 200 ms when cached data is
        // shown, and 0 (an immediate switch) when the first page is being fetched. The old tab's
        // icon reverses in 100 ms.
        final int duration = 100, delay = !mustFetchFirst ? 200 : 0;

        switch (selectedTabId) {
            case R.id.button_comments:
                // Only the previously shown tab's icon is reversed; the new one runs forward.
                if (heartsShown) {
                    heartsTransition.reverseTransition(duration);

                } else if (sharesShown) {
                    sharesTransition.reverseTransition(duration);

                } else if (listsShown) {
                    pinTransition.reverseTransition(duration);
                }
                commentsTransition.startTransition(delay);
                break;

            case R.id.button_hearts:
                if (commentsShown) {
                    commentsTransition.reverseTransition(duration);

                } else if (sharesShown) {
                    sharesTransition.reverseTransition(duration);

                } else if (listsShown) {
                    pinTransition.reverseTransition(duration);
                }
                heartsTransition.startTransition(delay);
                break;

            case R.id.button_shares:
                if (heartsShown) {
                    heartsTransition.reverseTransition(duration);

                } else if (commentsShown) {
                    commentsTransition.reverseTransition(duration);

                } else if (listsShown) {
                    pinTransition.reverseTransition(duration);
                }
                sharesTransition.startTransition(delay);
                break;

            case R.id.button_pin:
                if (commentsShown) {
                    commentsTransition.reverseTransition(duration);

                } else if (sharesShown) {
                    sharesTransition.reverseTransition(duration);

                } else if (heartsShown) {
                    heartsTransition.reverseTransition(duration);
                }
                pinTransition.startTransition(delay);
                break;

            default:
                break;
        }
    }

    /**
     * Updates counts of hearts, comments and shares.
     */
    private void updateCounts() {
        // Each view is set only if it exists; without a post nothing happens.
        if (null != post) {
            if (null != heartsCountView) {
                heartsCountView.setText(String.valueOf(post.getCountHeartsPost()));
            }

            if (null != commentsCountView) {
                commentsCountView.setText(String.valueOf(post.getCountComments()));
            }

            if (null != sharesCountView) {
                sharesCountView.setText(String.valueOf(post.getCountShares()));
            }
        }
    }

    /**
     * Updates triangles based on currently selected tab, and on whether hearts, comments and shares are available.
     * @param resId The resource referring to a triangle.
     */
    private void updateTriangles(int resId) {
        // A tab's triangle shows only when its item list is non-empty; for example, an empty
        // hearts list hides all four. The lists triangle always shows, and before onCreate
        // finishes all of them are hidden.
        if (null != interactionsRecView && null != layoutManager) {
            switch (resId) {
                case R.id.triangle_hearts:
                    if (null != heartItems && !heartItems.isEmpty()) {
                        heartsTriangle.setVisibility(View.VISIBLE);
                        sharesTriangle.setVisibility(View.GONE);
                        commentsTriangle.setVisibility(View.GONE);
                        listsTriangle.setVisibility(View.GONE);

                    } else {
                        heartsTriangle.setVisibility(View.GONE);
                        sharesTriangle.setVisibility(View.GONE);
                        commentsTriangle.setVisibility(View.GONE);
                        listsTriangle.setVisibility(View.GONE);
                    }
                    break;

                case R.id.triangle_comments:
                    if (null != commentItems && !commentItems.isEmpty()) {
                        commentsTriangle.setVisibility(View.VISIBLE);
                        sharesTriangle.setVisibility(View.GONE);
                        heartsTriangle.setVisibility(View.GONE);
                        listsTriangle.setVisibility(View.GONE);

                    } else {
                        commentsTriangle.setVisibility(View.GONE);
                        sharesTriangle.setVisibility(View.GONE);
                        heartsTriangle.setVisibility(View.GONE);
                        listsTriangle.setVisibility(View.GONE);
                    }
                    break;

                case R.id.triangle_shares:
                    if (null != shareItems && !shareItems.isEmpty()) {
                        sharesTriangle.setVisibility(View.VISIBLE);
                        heartsTriangle.setVisibility(View.GONE);
                        commentsTriangle.setVisibility(View.GONE);
                        listsTriangle.setVisibility(View.GONE);

                    } else {
                        sharesTriangle.setVisibility(View.GONE);
                        heartsTriangle.setVisibility(View.GONE);
                        commentsTriangle.setVisibility(View.GONE);
                        listsTriangle.setVisibility(View.GONE);
                    }
                    break;

                case R.id.triangle_lists:
                    listsTriangle.setVisibility(View.VISIBLE);
                    sharesTriangle.setVisibility(View.GONE);
                    heartsTriangle.setVisibility(View.GONE);
                    commentsTriangle.setVisibility(View.GONE);
                    break;

                default:
                    heartsTriangle.setVisibility(View.GONE);
                    sharesTriangle.setVisibility(View.GONE);
                    commentsTriangle.setVisibility(View.GONE);
                    listsTriangle.setVisibility(View.GONE);
                    break;
            }
        } else {
            heartsTriangle.setVisibility(View.GONE);
            sharesTriangle.setVisibility(View.GONE);
            commentsTriangle.setVisibility(View.GONE);
            listsTriangle.setVisibility(View.GONE);
        }
    }

    /**
     * Reads data from passed JSON response and updates adapter with it.
     * @param realm DB instance.
     * @param isFirstLoad Determines if this operation was requested for the very first load,
     *                    where there's no need to notify the adapter explicitly.
     */
    private void updateInteractionData(Realm realm, boolean isFirstLoad) {
        HLPosts hlPosts = HLPosts.getInstance();
        // A null response counts as 0 items, which the load-more listener reads through
        // getResultCount.
        lastItemCount = null != lastResponse ? lastResponse.length() : 0;

        switch (selectedTabId) {
            case R.id.button_hearts:
                // First page: the reply is stored in HLPosts and persisted when
                // isPostToBePersisted says so, then the list is refilled from the post.
                if (HLApp.heartsPage == 1) {
                    hlPosts.setInteractionsHearts(lastResponse, postId, realm, hlPosts.isPostToBePersisted(postId));
                    if (null == heartItems) {
                        heartItems = new ArrayList<>();

                    } else {
                        heartItems.clear();
                    }
                    heartItems.addAll(post.getInteractionsHeartsPost());
                    // On the first load the adapter is not notified.
                    if (!isFirstLoad) {
                        heartsAdapter.notifyDataSetChanged();
                    }

                } else {
                    // Later page: the list is refilled from the post and only the new range is
                    // announced, starting at (page - 1) * 20 for 20 items per page. Example:
                    // heartsPage 3 with 12 new items inserts 12 rows at position 40.
                    if (null != heartItems) {
                        heartItems.clear();
                        heartItems.addAll(post.getInteractionsHeartsPost());
                        if (!isFirstLoad) {
                            heartsAdapter.notifyItemRangeInserted(/*position offset*/(HLApp.heartsPage - 1) * 20, /*item count*/lastItemCount);
                        }
                    }
                }

                updateTriangles(R.id.triangle_hearts);
                break;

            case R.id.button_comments:
                if (HLApp.commentsPage == 1) {
                    // A one-element reply that carries a like key is not stored, while every other
                    // reply replaces the comments in HLPosts. A null reply counts as 0 items and
                    // is passed on.
                    boolean updateData = lastItemCount != 1 || !lastResponse.optJSONObject(0).has("like");

                    if (updateData) {
                        hlPosts.setInteractionsComments(lastResponse, postId, realm, hlPosts.isPostToBePersisted(postId));
                    }

                    if (null == commentItems) {
                        commentItems = new ArrayList<>();

                    } else {
                        commentItems.clear();
                    }
                    hlPosts.sortComments(postId, realm); // reset sorted lists for comments
                    commentItems.addAll(post.getInteractionsComments());
                    if (!isFirstLoad) {
                        commentsAdapter.notifyDataSetChanged();
                    }

                } else {
                    if (null != commentItems) {
                        commentItems.clear();
                        hlPosts.sortComments(postId, realm); // reset sorted lists for comments
                        commentItems.addAll(post.getInteractionsComments());
                        if (!isFirstLoad) {
                            commentsAdapter.notifyItemRangeInserted(/*position offset*/(HLApp.commentsPage - 1) * 20, /*item count*/lastItemCount);
                        }
                    }
                }

                updateTriangles(R.id.triangle_comments);
                break;

            case R.id.button_shares:
                if (HLApp.sharesPage == 1) {
                    hlPosts.setInteractionsShares(lastResponse, postId, realm, hlPosts.isPostToBePersisted(postId));
                    if (null == shareItems) {
                        shareItems = new ArrayList<>();

                    } else {
                        shareItems.clear();
                    }
                    shareItems.addAll(post.getInteractionsShares());
                    if (!isFirstLoad) {
                        sharesAdapter.notifyDataSetChanged();
                    }

                } else {
                    if (null != shareItems) {
                        shareItems.clear();
                        shareItems.addAll(post.getInteractionsShares());
                        if (!isFirstLoad) {
                            sharesAdapter.notifyItemRangeInserted(/*position offset*/(HLApp.sharesPage - 1) * 20, /*item count*/lastItemCount);
                        }
                    }
                }

                updateTriangles(R.id.triangle_shares);
                break;

            // Lists tab: rows are rebuilt from the user's folders, and the return skips the count
            // and visibility updates below.
            case R.id.button_pin:
            if (listsContainer.getChildCount() > 0) {
                listsContainer.removeAllViews();
            }

            List<String> folders = currentUser.getFolders();
            if (null != folders && !folders.isEmpty()) {
                for (String listName : folders) {
                    addListView(listName, false);
                }
                // The lists view is made visible here only when folders exist.
                listsView.setVisibility(View.VISIBLE);
                interactionsWrapper.setVisibility(View.GONE);
            }

            updateTriangles(R.id.triangle_lists);
            return;

            default:
                break;
        }

        // The interaction tabs and the default case end with counts redrawn and the interactions
        // list shown.
        updateCounts();
        listsView.setVisibility(View.GONE);
        interactionsWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a new List view to a given {@link ViewGroup} in the current adapter.
     * @param listName Name that will make up both the view ID and the {@link View}'s text.
     * @param showToastOnFinish State whether toast should be shown upon operation completion.
     */
    private void addListView(String listName, boolean showToastOnFinish) {
        // A blank name or a missing container adds nothing, not even the toast.
        if (AppUtils.isStringValid(listName) && null != listsContainer) {
            // when being added to the page make sure that its ID is unique
            View listItemView = listsContainer.findViewById(Math.abs(listName.hashCode()));
            // A name whose row already exists returns at once. Two different names with the same
            // absolute hash code also meet here, and the second gets no row.
            if (null != listItemView) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            listItemView = inflater.inflate(R.layout.item_list, listsContainer, false);
            if (null != listItemView) {
                listItemView.setId(Math.abs(listName.hashCode()));

                TextView listNameView = listItemView.findViewById(R.id.list_name);
                View iconView = listItemView.findViewById(R.id.icon);

                listItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap reads name and ID from the row. A selected row asks to remove the
                        // post, any other asks to add it, and the row's state changes only in the
                        // 1301 or 1302 reply.
                        selectedListName = (String) v.getTag();
                        selectedListId = v.getId();

                        if (v.isSelected()) {
                            sendListAction(MessageBuilder.ListAction.REMOVE_POST, selectedListName);

                        } else {
                            sendListAction(MessageBuilder.ListAction.ADD_POST, selectedListName);
                        }
                    }
                });
                listItemView.setTag(listName);

                listNameView.setText(listName);
                // Row, name and icon are selected when the post is already in this list.
                if (post != null && post.getLists() != null) {
                    boolean isListSelected = post.getLists().contains(listName);
                    listItemView.setSelected(isListSelected);
                    listNameView.setSelected(isListSelected);
                    iconView.setSelected(isListSelected);
                }

                listsContainer.addView(listItemView);

                // A name not yet among the user's folders, such as a newly created list, is added
                // to them in a Realm transaction, but only while the Realm is valid.
                if (!currentUser.getFolders().contains(listName) && RealmUtils.isValid(realm)) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            currentUser.getFolders().add(listName);
                        }
                    });
                }
            }

            if (showToastOnFinish) {
                Toast.makeText(this, R.string.new_list_created, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prepares and shows dialog for adding a new list, based on user inserted data.
     */
    private void showCreateListDialog() {
        // Kept in listDialog so that the 1300 reply can dismiss it.
        listDialog = DialogUtils.createDialog(this, R.layout.custom_dialog_create_list);
        if (null != listDialog) {
            View dialogView = listDialog.getCustomView();
            if (null != dialogView) {
                final EditText editText = dialogView.findViewById(R.id.create_list_edittext);

                Button positiveButton = dialogView.findViewById(R.id.button_positive);
                positiveButton.setText(R.string.action_create);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is taken as typed when Create is tapped; addListView later
                        // ignores a blank name.
                        selectedListName = editText.getText().toString();
                        sendListAction(MessageBuilder.ListAction.CREATE, selectedListName);
                    }
                });

                // allow to exit dialog without performing adding
                Button negativeButton = dialogView.findViewById(R.id.button_negative);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes without sending anything.
                        listDialog.dismiss();
                    }
                });
            }

            listDialog.show();
        }
    }

    /**
     * Notifies Server about action to be taken on a given list.
     * @param action Action to be executed.
     * @param listId ID to be identified among the stored ones on the client side.
     */
    private void sendListAction(MessageBuilder.ListAction action, String listId) {
        Object[] data = null;
        Bundle extras = new Bundle();
        // The listID key carries the list name given as listId.
        extras.putString("listID", listId);

        try {
            switch (action) {
                case CREATE:
                    data = MessageBuilder.buildListMessage(action, currentUser.getId(), extras);
                    break;

                case ADD_POST:
                    // Adding or removing also sends this page's post ID.
                    extras.putString("postID", postId);
                    data = MessageBuilder.buildListMessage(action, currentUser.getId(), extras);
                    break;

                case REMOVE_POST:
                    extras.putString("postID", postId);
                    data = MessageBuilder.buildListMessage(action, currentUser.getId(), extras);
                    break;

                default:
                    break;
            }

        } catch (JSONException e) {
            // On a build error nothing is sent.
            Logger.error(TAG, e.getMessage(), e);
            return;
        }

        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, data);
    }

    /**
     * Calls {@link #addToList(View, String)}.
     *
     * @param viewId ID of a given view.
     * @param listName The List name.
     */
    private void addToListById(int viewId, String listName) {
        if (null != listsContainer) {
            // Finds the row by the view ID stored in selectedListId, the absolute hash of its
            // name; without that row nothing changes.
            View view = listsContainer.findViewById(viewId);
            if (null != view) {
                addToList(view, listName);
            }
        }
    }

    /**
     * Adds a post to a list and update UI accordingly.
     *
     * @param view The list item {@link View}.
     * @param listName The List name.
     */
    private void addToList(View view, String listName) {
        if (null == listsContainer) {
            return;
        }

        // Marks the row selected, records the name in the post's lists and saves the post through
        // HLPosts.
        view.findViewById(R.id.icon).setSelected(true);
        view.findViewById(R.id.list_name).setSelected(true);
        view.setSelected(true);

        post.getLists().add(listName);
        HLPosts hlPosts = HLPosts.getInstance();
        hlPosts.setPost(post, realm, hlPosts.isPostToBePersisted(postId));

        Toast.makeText(this, getString(R.string.post_added_to_list, listName), Toast.LENGTH_SHORT).show();

        // Set again so the pin turns orange once the post has a list; the zero-length transition
        // works as in updateCommentCount.
        pinIcon.setImageResource(post.hasLists() ? R.drawable.transition_pin_orange : R.drawable.transition_pin);
        pinTransition = (TransitionDrawable) pinIcon.getDrawable();
        pinTransition.startTransition(0);
        pinTransition.setCrossFadeEnabled(true);
    }

    /**
     * Calls {@link #removeFromList(View, String)}.
     *
     * @param viewId ID of a given view.
     * @param listName The List name.
     */
    private void removeFromListById(int viewId, String listName) {
        // Needs a container with at least one row.
        if (null != listsContainer && 0 != listsContainer.getChildCount()) {
            View view = listsContainer.findViewById(viewId);
            if (null != view) {
                removeFromList(view, listName);
            }
        }
    }

    /**
     * Removes a post from a list and update UI accordingly.
     *
     * @param view The list item {@link View}.
     * @param listId ID of a given list.
     */
    private void removeFromList(View view, String listId) {
        if (null != listsContainer && 0 != listsContainer.getChildCount()) {
            // Undoes the selection shown by addToList and saves the post without this list name.
            view.setSelected(false);
            view.findViewById(R.id.list_name).setSelected(false);
            view.findViewById(R.id.icon).setSelected(false);

            post.getLists().remove(listId); // warning: must use string for removing from list of strings
            HLPosts hlPosts = HLPosts.getInstance();
            hlPosts.setPost(post, realm, hlPosts.isPostToBePersisted(postId));

            Toast.makeText(this, getString(R.string.post_removed_from_list, listId), Toast.LENGTH_SHORT).show();
            // reset pin icon
            pinIcon.setImageResource(post.hasLists() ? R.drawable.transition_pin_orange : R.drawable.transition_pin);
            pinTransition = (TransitionDrawable) pinIcon.getDrawable();
            pinTransition.startTransition(0);
            pinTransition.setCrossFadeEnabled(true);
        }
    }

    /**
     * Sets paddings for main view, bottom section and list so that the item takes its current
     * position when opening the page.
     */
    private void setupPaddings() {
        // Start paddings of 16 dp and 8 dp are applied only together with the padding extra;
        // without it the layout keeps its own paddings.
        int bottomSectionPaddingStart = AppUtils.dpToPx(16.0F, getResources());
        int listPaddingStart = AppUtils.dpToPx(8.0F, getResources());
        int[] paddings = contentPadding;

        if (null != paddings) {
            mainContainer.setPaddingRelative(0, paddings[0], 0, paddings[1]);
            bottomSection.setPaddingRelative(bottomSectionPaddingStart, 0, 0, 0);
            interactionsRecView.setPaddingRelative(listPaddingStart, 0, 0, 0);
        }
    }

    @Override
    public boolean isSlidingPanelExpanded() {
        // Reads slidingPanel without a null check, so the layout must contain it.
        return SlidingUpPanelLayout.PanelState.EXPANDED == slidingPanel.getPanelState();
    }

    /**
     * Heart action pending on a comment.
     */
    private enum HeartAction {
        /**
         * NONE means no heart reply is awaited; applyHeartResponse then changes no counts.
         */
        NONE,
        SEND,
        REMOVE;
    }
}
