/*
 * Loads and shows one profile and routes its buttons. The profile type and id come from the
 * arguments. onResume sets which buttons show for that type and sends the profile request. A 1400
 * reply fills the name, picture, followers and follow state, but only when its _id matches the
 * profile shown. Follow and unfollow send their own requests, and a 1506 reply reloads the
 * profile. Buttons open their pages through the host's ProfileActionHandler when there is one and
 * start ProfileActivity otherwise. ProfileCallbacks supply the host's progress view and the
 * notifications.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.SelectIdentityActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.SelectLanguageActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.SettingsActivity;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

/**
 * The profile of the user, of another user or of an interest: its picture, name and followers,
 * following it, and the pages about it. Inside {@link ProfileActivity} the pages open through its
 * {@link ProfileActionHandler}; as the own profile page of HomeActivity they open in a new
 * ProfileActivity.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = ProfileFragment.class.getCanonicalName();

    /**
     * What loadData sends: the profile request, or a follow or unfollow of an id.
     */
    public enum ProfileFragmentAction {
        PROFILE, FOLLOW, UNFOLLOW
    }

    /**
     * What ProfileActivity adds for the profile.
     */
    public interface ProfileCallbacks {

        /**
         * The host's progress view, shown while the profile loads; null when it has none.
         */
        View getProgressView();

        /**
         * Shows the user's notifications.
         */
        void onRefreshRequested();
    }

    /**
     * Decides which buttons show and whether the request asks for an interest. It stays null until
     * onCreateView reads the arguments, and a null type shows none of the own or interest parts.
     */
    private ProfileNavigation.RelationType profileType;
    /**
     * Id of the user or interest shown; null for the user's own profile.
     */
    private String profileId;

    /**
     * Filled from the last matching profile reply. Before that reply they are null, and the
     * interests label and the opened pages get null.
     */
    private String name;
    private String avatarURL;
    /**
     * Chooses FOLLOW or UNFOLLOW when the follow button is tapped. It is false before the first
     * reply.
     */
    private boolean following;
    /**
     * Used only to send an interest with no posts to its similar interests. It reads 0 until the
     * first reply.
     */
    private int postsCount;

    /**
     * Both are set from the host in onAttach, and each is null when the host does not implement
     * it. Most buttons check them and start a ProfileActivity instead when they are null.
     */
    private ProfileActionHandler actionHandler;
    private ProfileCallbacks callbacks;

    private SwipeRefreshLayout swipeRefresh;
    private TextView titleView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView followersView;
    private Button followButton;
    private TextView interestsButton;

    public static ProfileFragment newInstance(ProfileNavigation.RelationType profileType, String profileId, int relCode) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", profileType);
        args.putString("extra_param_2", profileId);

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reset on every attach, so a host without these interfaces clears the previous host's.
        actionHandler = context instanceof ProfileActionHandler ? (ProfileActionHandler) context : null;
        callbacks = context instanceof ProfileCallbacks ? (ProfileCallbacks) context : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // Read on each view creation, so the type that setProfileType wrote into the arguments
            // survives the view being created again.
            profileType = (ProfileNavigation.RelationType) args.getSerializable("extra_param_1");
            profileId = args.getString("extra_param_2");
        }

        View toolbar = rootView.findViewById(R.id.toolbar);
        titleView = toolbar.findViewById(R.id.toolbar_title);
        View backArrow = toolbar.findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(this);
        // the own profile page of Home has nothing to go back to
        backArrow.setVisibility(actionHandler != null ? View.VISIBLE : View.GONE);

        swipeRefresh = AppUtils.setupSwipeRefresh(rootView, new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(ProfileFragmentAction.PROFILE, null);
            }
        });

        avatarView = rootView.findViewById(R.id.profile_picture);
        nameView = rootView.findViewById(R.id.name);
        followersView = rootView.findViewById(R.id.followers_count);
        followButton = rootView.findViewById(R.id.follow_btn);
        interestsButton = rootView.findViewById(R.id.interests_btn);

        // All of these buttons share onClick. updateViews later sets which ones are visible, so it
        // needs them found here first.
        int[] buttons = { R.id.follow_btn, R.id.diary_btn, R.id.interests_btn, R.id.followers_btn,
                R.id.similar_btn, R.id.circle_btn, R.id.family_btn, R.id.notifications_btn, R.id.identity_btn,
                R.id.label_languages, R.id.settings_btn };
        for (int id : buttons) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Created once and rebound on each start, so profile and follow replies reach this
        // fragment again after it has been stopped.
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is set from the stored type first, then the request is sent. The reply runs
        // updateViews again once the name is known.
        updateViews();
        loadData(ProfileFragmentAction.PROFILE, null);
    }

    /**
     * Home asks before reloading the profile after the user switched identity.
     */
    public boolean isReadyForRefresh() {
        // A reload needs both the attachment and the view, since the reply writes into views found
        // in onCreateView.
        return isAdded() && getView() != null;
    }

    public void setProfileType(ProfileNavigation.RelationType profileType) {
        this.profileType = profileType;
        // a view made again (the host's pager) keeps this type
        if (getArguments() != null)
            getArguments().putSerializable("extra_param_1", profileType);

        // Before the view exists, the updateViews call in onResume applies the type instead.
        if (getView() != null)
            updateViews();
    }

    /**
     * Asks the server for the profile, or follows (FOLLOW) or unfollows (UNFOLLOW) the user or
     * interest with the id given as param.
     */
    public void loadData(ProfileFragmentAction action, Object param) {
        // Only PROFILE shows the spinner and the host's progress view. Follow changes are sent
        // without them, and hideProgress is still called on their errors.
        Object[] message = null;
        try {
            switch (action) {
                case PROFILE:
                    AppUtils.setRefreshing(swipeRefresh, true);
                    View progressView = callbacks != null ? callbacks.getProgressView() : null;
                    if (progressView != null)
                        progressView.setVisibility(View.VISIBLE);

                    // getProfileId falls back to the user's own id, and isInterest selects an
                    // interest profile over a user profile.
                    message = MessageBuilder.buildProfileRequest(currentUser.getId(), getProfileId(), isInterest());
                    break;
                case FOLLOW:
                    // param is cast to String, so callers pass the profile id, as onClick does.
                    message = MessageBuilder.buildFollow(MessageBuilder.FollowType.FOLLOWING, currentUser.getId(), (String) param);
                    break;
                case UNFOLLOW:
                    message = MessageBuilder.buildUnfollow(MessageBuilder.FollowType.FOLLOWING, currentUser.getId(), (String) param);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sending needs a BaseActivity host. With any other host, or while detached, nothing goes
        // out.
        if (getActivity() instanceof BaseActivity) {
            SocketManager.getInstance((HLApp) getActivity().getApplication())
                    .sendMessage(this, (BaseActivity) getActivity(), message);
        }
    }

    private String getProfileId() {
        // A null profileId means the user's own profile, so both the request and the _id check of
        // the reply use the current user's id.
        return profileId != null ? profileId : currentUser.getId();
    }

    private boolean isOwn() {
        // ME and INTEREST_ME are the profiles the user owns. They hide the follow button and show
        // the identity button.
        return profileType == ProfileNavigation.RelationType.ME || profileType == ProfileNavigation.RelationType.INTEREST_ME;
    }

    private boolean isInterest() {
        return profileType == ProfileNavigation.RelationType.INTEREST_ME
                || profileType == ProfileNavigation.RelationType.INTEREST_CLAIMED
                || profileType == ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED;
    }

    /**
     * Shows the parts of the profile that its type has.
     */
    private void updateViews() {
        // Does nothing until the view exists. onResume and showProfile call it again later.
        View root = getView();
        if (root == null)
            return;

        // Circles, family, notifications, languages and settings show only for ME, not for
        // INTEREST_ME.
        boolean me = profileType == ProfileNavigation.RelationType.ME;

        followButton.setVisibility(isOwn() ? View.GONE : View.VISIBLE);
        interestsButton.setVisibility(isInterest() ? View.GONE : View.VISIBLE);
        // For other users the label includes the profile's name, which is null until the reply
        // arrives.
        interestsButton.setText(me ? getString(R.string.title_my_interests) :
                getString(R.string.title_other_s_interests, name));
        root.findViewById(R.id.followers_btn).setVisibility(isInterest() ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.similar_btn).setVisibility(isInterest() ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.circle_btn).setVisibility(me ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.family_btn).setVisibility(me ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.notifications_btn).setVisibility(me ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.identity_btn).setVisibility(isOwn() ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.label_languages).setVisibility(me ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.settings_btn).setVisibility(me ? View.VISIBLE : View.GONE);
    }

    private void showProfile(JSONObject json) {
        // The null fallbacks keep a missing name or picture null rather than an empty string.
        name = json.optString("name", null);
        avatarURL = json.optString("avatarURL", null);
        // A missing follow flag or post count reads as false or 0, so the follow button offers
        // follow and an interest counts as having no posts.
        following = json.optBoolean("following");
        postsCount = json.optInt("posts");

        titleView.setText(name);
        nameView.setText(name);
        ImageLoader.loadAvatar(getContext(), avatarURL, avatarView);
        // The followers count is only displayed, never stored.
        followersView.setText(getString(R.string.profile_followers, json.optInt("followers")));
        followButton.setText(following ? R.string.action_unfollow : R.string.action_follow);

        // Runs again so the interests label picks up the name that just arrived.
        updateViews();
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        switch (actionCode) {
            // The progress stops on every 1400 reply, but the page changes only for a matching
            // _id. With profileId null and the user's id u1, only a reply with _id u1 fills it.
            case 1400:
                hideProgress();
                JSONObject json = response != null ? response.optJSONObject(0) : null;
                if (json != null && getProfileId().equals(json.optString("_id")))
                    showProfile(json);
                break;
            case 1506:
                // the followers changed
                loadData(ProfileFragmentAction.PROFILE, null);
                break;
        }
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        // Errors of the profile or follow requests stop the progress. The generic error shows only
        // when the page callbacks exist.
        if (actionCode == 1400 || actionCode == 1506) {
            hideProgress();
            if (pageCallbacks != null)
                pageCallbacks.showGenericError();
        }
    }

    @Override
    public void onRequestFailed(int actionCode) {
        // A failed request of any code stops the progress.
        hideProgress();
    }

    private void hideProgress() {
        AppUtils.setRefreshing(swipeRefresh, false);
        View progressView = callbacks != null ? callbacks.getProgressView() : null;
        if (progressView != null)
            progressView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The one id every button uses: profileId, or for the own profile the user's id.
        String id = getProfileId();
        Context context = getContext();

        switch (v.getId()) {
            case R.id.back_arrow:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
            case R.id.follow_btn:
                // The follow state of the last reply picks the action. The 1506 reply that follows
                // reloads the profile and the button text.
                loadData(following ? ProfileFragmentAction.UNFOLLOW : ProfileFragmentAction.FOLLOW, id);
                break;
            case R.id.diary_btn:
                openDiary(id);
                break;
            case R.id.interests_btn:
                if (actionHandler != null)
                    actionHandler.openFollowNewInterestPage(id, name, avatarURL);
                else
                    ProfileActivity.startWithUsers(context, id, name, avatarURL);
                break;
            case R.id.followers_btn:
                if (actionHandler != null)
                    actionHandler.openFollowers(id, name, avatarURL);
                else
                    ProfileActivity.startWithFollowers(context, id, name, avatarURL);
                break;
            case R.id.similar_btn:
                if (actionHandler != null)
                    actionHandler.openSimilarInterests(id, name, avatarURL);
                else
                    ProfileActivity.startWithSimilar(context, id, name, avatarURL);
                break;
            case R.id.circle_btn:
                if (actionHandler != null)
                    actionHandler.openCircles(id, name, avatarURL);
                else
                    ProfileActivity.startWithCommunity(context, id, name, avatarURL, false);
                break;
            case R.id.family_btn:
                // The family pages take the name and picture but no id, so they always concern the
                // current user.
                if (actionHandler != null)
                    actionHandler.openMembers(name, null, avatarURL);
                else
                    ProfileActivity.startWithMembers(context, name, null, avatarURL);
                break;
            case R.id.notifications_btn:
                // A host with ProfileCallbacks shows the notifications itself. Otherwise a new
                // ProfileActivity opens the timeline.
                if (callbacks != null)
                    callbacks.onRefreshRequested();
                else
                    ProfileActivity.startWithTimeline(context);
                break;
            // Started from the activity, so result 11 goes to the host and not to this fragment.
            case R.id.identity_btn:
                // the host reloads the own profile as the identity chosen (result 11)
                getActivity().startActivityForResult(new Intent(context, SelectIdentityActivity.class), 11);
                break;
            // Started from the fragment itself, so result 9 comes back to the onActivityResult
            // below and not to the host.
            case R.id.label_languages:
                // the languages of the user, chosen again in the picker (result 9)
                startActivityForResult(new Intent(context, SelectLanguageActivity.class)
                        .putStringArrayListExtra("extra_param_1", new ArrayList<>(currentUser.getLanguages())), 9);
                break;
            case R.id.settings_btn:
                SettingsActivity.start(context);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // the languages chosen are kept on the user
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> languages = data.getStringArrayListExtra("extra_param_1");
            // The user's languages change inside a Realm transaction. clear then addAll replaces
            // the stored list, so en, fr followed by a choice of de leaves only de.
            realm.executeTransaction(r -> {
                currentUser.getLanguages().clear();
                currentUser.getLanguages().addAll(languages);
            });
        }
    }

    /**
     * The own lists of posts, or the posts of the user or interest; the interests similar to an
     * interest with no posts.
     */
    private void openDiary(String id) {
        // ME opens the own lists and INTEREST_ME the own tag list. Without a handler each starts a
        // ProfileActivity instead.
        if (profileType == ProfileNavigation.RelationType.ME) {
            if (actionHandler != null)
                actionHandler.openPage(null);
            else
                ProfileActivity.startProfile(getContext());
        }
        else if (profileType == ProfileNavigation.RelationType.INTEREST_ME) {
            if (actionHandler != null)
                actionHandler.openTagList(null);
            else
                ProfileActivity.startWithFeed(getContext());
        }
        else if (actionHandler != null) {
            // postsCount starts at 0 and changes only on a reply, so an interest tapped before its
            // reply also goes to the similar interests. A null list and a null post open all the
            // posts from the start.
            if (isInterest() && postsCount == 0)
                actionHandler.openSimilarDiary(id, name, avatarURL);
            else
                actionHandler.openDiary(null, null, id, name, avatarURL);
        }
    }
}
