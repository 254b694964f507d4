/*
 * Runs the create-a-wish wizard as a chain of fragment steps in pages_container, each pushed on
 * the back stack, so the back-stack depth gives the index of the step shown. A step reports its
 * choice through the WishesView calls (setSelectedElement, addStepData, setSelected), and
 * confirmSelection then records the element and the collected Bundle at that index, dropping
 * anything recorded past it. The recorded element's next navigation id picks the following page
 * through newStep. When no page follows, saveWish sends the name, the elements and the step data
 * over the socket. onBackStackChanged rebinds the Next listener and starts a fresh data Bundle
 * whenever the user moves between steps.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.HLPosts;
import rs.fensaria.highlanders_app.models.HLWish;
import rs.fensaria.highlanders_app.models.Post;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.models.enums.SearchTypeEnum;
import rs.fensaria.highlanders_app.utility.FragmentNavigator;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * Host of the create-a-wish wizard. Each step is a fragment in pages_container that reaches this
 * host as its {@link WishesView}. The element chosen at a step names the next step through its
 * navigation id; after a step whose element names none, the wish (name, and the element and data
 * of every step) is sent to the server (1610).
 */
public class WishesActivity extends BaseActivity implements WishesView, View.OnClickListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Tag for the log lines written when wish JSON cannot be parsed or built.
     */
    public static final String TAG = WishesActivity.class.getCanonicalName();

    public enum ListType {
        ELEMENTS
    }

    /**
     * Chosen from the device's 24-hour setting in newStep and handed to the date picker step.
     */
    public enum TimeFormat {
        HOURS_24,
        HOURS_12
    }

    /**
     * The current step, told that the Next button was pressed: it hands its choice to the host.
     */
    public interface OnWishesEventListener {
        void onNext();
    }

    private TextView toolbarTitle;
    private TextView titleView;
    private TextView headerView;
    private TextView previewView;
    private Button nextButton;

    /**
     * The saved wish being edited; null for a new wish.
     */
    private HLWish wish;
    /**
     * Set by the name step through setWishName and sent as is by saveWish.
     */
    private String wishName;

    /**
     * The element and the data handed over at each step done, step 0 being the name. They are kept
     * when the user goes back, until the step is confirmed again.
     */
    private final List<WishListElement> elements = new ArrayList<>();
    /**
     * Parallel to elements: index n of both lists belongs to step n, and confirmSelection trims
     * and appends them together.
     */
    private final List<Bundle> stepData = new ArrayList<>();

    /**
     * Holds the last element any step reported; it is not reset when a new step is shown.
     */
    private WishListElement selectedElement;
    /**
     * Data of the step now shown; stepData keeps a reference to the Bundle itself, so it is
     * replaced rather than cleared, which leaves the Bundles already recorded untouched.
     */
    private Bundle data = new Bundle();
    private OnWishesEventListener listener;
    private BackPressListener backPressListener;
    /**
     * Gates the Next button; every new step starts with it false.
     */
    private boolean selected;
    private boolean creatingPost;
    /**
     * Filled by updateSummary and read when the preview card is tapped.
     */
    private Post previewPost;

    /**
     * Starts without the extra, so wish stays null and the wizard builds a new wish.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, WishesActivity.class));
    }

    /**
     * The wish travels as Gson JSON and is read back in manageIntent through its own JSON
     * deserializer.
     */
    public static void openWish(Context context, HLWish wish) {
        Intent intent = new Intent(context, WishesActivity.class);
        intent.putExtra("extra_param_1", new Gson().toJson(wish));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wishes);
        setRootContent(R.id.root_content);
        setProgressIndicator(R.id.generic_progress_indicator);

        toolbarTitle = findViewById(R.id.toolbar_title);
        titleView = findViewById(R.id.title);
        headerView = findViewById(R.id.sub_title);
        previewView = findViewById(R.id.wish_preview_card);
        previewView.setOnClickListener(this);
        nextButton = findViewById(R.id.wish_next_btn);
        nextButton.setOnClickListener(this);
        findViewById(R.id.back_arrow).setOnClickListener(this);

        // Server replies and errors for this screen arrive in onServerResponse and onServerError.
        serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);

        // Runs before the first step is added, so isEditingWish already answers correctly when the
        // name step asks.
        manageIntent();

        // Registered before the name step is committed, so the name step's own back stack entry
        // also reaches onBackStackChanged.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        showStep(WishNameFragment.newInstance());
    }

    @Override
    protected void manageIntent() {
        // Without the extra, or when it cannot be parsed (the error is only logged), wish stays
        // null and the wish is treated as new.
        String wishJson = getIntent().getStringExtra("extra_param_1");
        if (wishJson != null) {
            try {
                wish = new HLWish().deserializeToClass(new JSONObject(wishJson));
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_arrow:
                onBackPressed();
                break;

            case R.id.wish_next_btn:
                // The host does not advance by itself; the step's onNext has to hand its choice
                // back, usually through confirmSelection.
                if (listener != null)
                    listener.onNext();
                break;

            case R.id.wish_preview_card:
                // The preview activity is started with a bare Intent, so the post is handed over
                // through the HLPosts singleton.
                HLPosts.getInstance().setSelectedPostForWish(previewPost);
                startActivity(new Intent(this, PostPreviewActivity.class));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A step that registered a back press listener takes over back entirely, including the
        // move to the previous step.
        if (backPressListener != null) {
            backPressListener.onBackPressed();
        } else if (step() > 0) {
            // Popping returns to the previous step and fires onBackStackChanged; what was recorded
            // for later steps stays in the lists.
            getSupportFragmentManager().popBackStack();
        } else {
            // Reached on the name step, or when step() is -1 because the stack is empty.
            finish();
        }
    }

    /**
     * The step shown now answers Next, also when it is shown again after going back (some steps
     * set themselves as listener only when created); data of a step left unconfirmed is dropped.
     */
    @Override
    public void onBackStackChanged() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.pages_container);
        listener = page instanceof OnWishesEventListener ? (OnWishesEventListener) page : null;
        data = new Bundle();
    }

    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    /**
     * @return the index of the step shown, 0 for the name; each step is a back stack entry
     */
    private int step() {
        // Example: with only the name step there is 1 entry, giving 0; after two confirmations
        // there are 3 entries, giving 2.
        return getSupportFragmentManager().getBackStackEntryCount() - 1;
    }

    private void showStep(Fragment page) {
        // Cleared so a Next tap cannot reach the previous step while the new page attaches; the
        // page itself or onBackStackChanged sets it again.
        listener = null;
        selected = false;
        // With selected reset, this disables Next until the new step reports a choice.
        refreshViews();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentNavigator.addFragment(transaction, R.id.pages_container, page, null, null, 0);
        transaction.commit();
    }

    /**
     * @return the page of the step that the element leads to, or null when the wish is complete
     */
    private Fragment newStep(WishListElement element) {
        // A null element, an element with no next id, or an unknown id (the default branch) ends
        // the wizard and leads to saveWish.
        if (element == null || !element.hasNextNavigationID())
            return null;

        switch (element.getNextNavigationID()) {
            case "LIST":
                return WishListFragment.newInstance(false, false);
            case "FILTER":
                return WishFilterFragment.newInstance();
            case "DATE_SELECTOR_SPECIFIC":
                return WishPickerFragment.newInstance(DateFormat.is24HourFormat(this) ? TimeFormat.HOURS_24 : TimeFormat.HOURS_12);
            case "SEARCH_INNER_CIRCLE":
                return WishSearchFragment.newInstance(SearchTypeEnum.INNER_CIRCLE);
            case "SEARCH_INTERESTS":
                return WishSearchFragment.newInstance(SearchTypeEnum.INTERESTS);
            case "RECIPIENTS":
                return WishRecipientsFragment.newInstance();
            case "SEND_EMAIL":
                return WishSendEmailFragment.newInstance();
            case "CREATE_POST":
                // The step gets the element's name as its first argument; the other two are passed
                // as null.
                return CreateWishFragment.newInstance(element.getName(), null, null);
            case "VERIFY_PHONE":
                return VerifyPhoneFragment.newInstance();
            default:
                return null;
        }
    }

    private void saveWish() {
        Object[] message = null;
        try {
            // The wish id is sent only when editing; for a new wish it is null.
            message = MessageBuilder.buildSaveWish(currentUserId, wish != null ? wish.getId() : null, wishName,
                    elements, stepData);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        // The indicator stays until a reply or an error arrives; a 1610 reply closes the screen
        // instead of hiding it.
        showLoadingIndicator();
        SocketManager.getInstance((HLApp) getApplication()).sendMessage(this, this, message);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        switch (actionCode) {
            case 1600:
                hideLoading();
                break;

            case 1610:
                // The save succeeded, so the wizard closes with the indicator still shown.
                finish();
                break;
        }
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        switch (actionCode) {
            case 1600:
                hideLoading();
                break;

            case 1610:
                // The wizard stays on its last step with all recorded data, so confirming that
                // step again trims and re-adds its entry and sends the wish again.
                hideLoading();
                showGenericError();
                break;
        }
    }

    @Override
    public void onRequestFailed(int actionCode) {
        // Covers any request that could not be sent, whatever its action code.
        hideLoading();
        showGenericError();
    }

    /*
     * WishesView
     */

    @Override
    public void setListener(OnWishesEventListener listener) {
        // A step can register itself here, replacing the listener that onBackStackChanged picked.
        this.listener = listener;
    }

    @Override
    public OnWishesEventListener getListener() {
        return listener;
    }

    @Override
    public void setSelectedElement(WishListElement wishElement) {
        // Only held here; it is recorded for the step when confirmSelection runs.
        selectedElement = wishElement;
    }

    @Override
    public WishListElement getSelectedElement() {
        return selectedElement;
    }

    @Override
    public HLWish getWish() {
        return wish;
    }

    @Override
    public boolean isEditingWish() {
        return wish != null;
    }

    @Override
    public void setWishName(String name) {
        wishName = name;
    }

    @Override
    public void addStepData(Bundle values) {
        // putAll merges the values, so a key given again within the same step overwrites the
        // earlier value.
        data.putAll(values);
    }

    @Override
    public void setSelectedFriendId(String friendId) {
        // Goes into the same step Bundle as addStepData, under the key friendID.
        data.putString("friendID", friendId);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateNextButton();
    }

    @Override
    public void setCreatingPost(boolean creatingPost) {
        this.creatingPost = creatingPost;
        updateNextButton();
    }

    @Override
    public void confirmSelection() {
        // A step confirmed again replaces what was chosen at it and after it.
        int step = step();
        // Example: steps 0 to 2 are recorded, the user goes back to step 1 and confirms; indexes 1
        // and 2 are dropped from both lists and the new entry lands at index 1, so each list has
        // size 2.
        while (elements.size() > step) {
            elements.remove(step);
            stepData.remove(step);
        }
        elements.add(selectedElement);
        // The Bundle itself is stored, not a copy; onBackStackChanged later swaps in a new one for
        // the next step.
        stepData.add(data);

        // The name step is followed by the first list.
        Fragment page = step == 0 ? WishListFragment.newInstance(false, false) : newStep(selectedElement);
        // A null page means no further step, so the wish is sent.
        if (page != null) {
            showStep(page);
        } else {
            saveWish();
        }
    }

    @Override
    public void loadElements(ListType listType, boolean showAll) {
        Object[] message = null;
        try {
            // At step n the request carries the element recorded at step n-1, the choice that led
            // to this step.
            message = MessageBuilder.getWishElements(currentUserId, elements.get(step() - 1), showAll);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }

        // The step asking is told when the request cannot be sent.
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.pages_container);
        SocketManager.getInstance((HLApp) getApplication()).sendMessage((BaseFragment) page, this, message);
    }

    /**
     * @return the date and time chosen at a later step, kept while the user went back to this one
     */
    @Override
    public String getAddedString() {
        // Only the steps from the current one onward are searched; the first Bundle holding year
        // wins, and its year and time values are joined by one space.
        for (int i = step(); i < stepData.size(); i++) {
            if (stepData.get(i).containsKey("year"))
                return stepData.get(i).getString("year") + " " + stepData.get(i).getString("time");
        }
        return null;
    }

    @Override
    public void setToolbarTitle(int titleRes) {
        // The argument is a string resource id.
        toolbarTitle.setText(titleRes);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setSubTitle(String subTitle) {
        headerView.setText(subTitle);
    }

    @Override
    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public TextView getHeaderView() {
        return headerView;
    }

    @Override
    public void showLoading() {
        showLoadingIndicator();
    }

    @Override
    public void showContent() {
        hideLoading();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Uses the same indicator as showLoading and showContent.
        if (refreshing)
            showLoadingIndicator();
        else
            hideLoading();
    }

    @Override
    public void refreshViews() {
        // Steps can reach the title and header directly through getTitleView and getHeaderView, so
        // both are made visible again on each new step.
        titleView.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.VISIBLE);
        updateNextButton();
        updateSummary();
    }

    @Override
    public void updateNextButton() {
        // Hidden while a post is being created, and enabled only after the step has called
        // setSelected(true).
        nextButton.setVisibility(creatingPost ? View.GONE : View.VISIBLE);
        nextButton.setEnabled(selected);
    }

    /**
     * Shows the post made for the wish, if any; a tap opens its preview.
     */
    @Override
    public void updateSummary() {
        previewPost = null;
        // Every recorded step is scanned and the last one holding postID decides which post is
        // looked up.
        for (Bundle stepBundle : stepData) {
            if (stepBundle.containsKey("postID"))
                previewPost = HLPosts.getInstance().getPost(stepBundle.getString("postID"));
        }

        // The card is shown only while previewPost is non-null.
        previewView.setVisibility(previewPost != null ? View.VISIBLE : View.GONE);
        if (previewPost != null)
            previewView.setText(previewPost.getCaption());
    }
}
