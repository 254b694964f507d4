/*
 * Lets the current user choose how a given family member is related to them, and records that
 * choice. The member arrives serialized under "extra_param_1", from newInstance or from saved
 * state; onCreateView restores it and binds the views, and onResume builds one tappable option per
 * allowed relationship. A tap stores the option in selectedRelationship and sends it over the
 * socket. A 1003 reply then completes the option with the member, adds it to the current user's
 * Realm list inside a transaction, and pops back to the profile screen. Server errors only show a
 * generic alert.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.realm.Realm;
import io.realm.RealmList;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.FamilyRelationship;
import rs.fensaria.highlanders_app.models.GenericUserFamilyRels;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

public class FamilyRelationshipFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener, ServerResponseListener {

    public static final String TAG = FamilyRelationshipFragment.class.getCanonicalName();

    /**
     * Member whose relationship is being set, restored from "extra_param_1"; when it is null the
     * member row and the options stay empty.
     */
    private GenericUserFamilyRels familyMember;
    private TextView titleView;
    private ImageView avatarView;
    private TextView memberNameView;
    private ImageView memberAvatarView;
    private View checkView;
    private ViewGroup optionsContainer;
    /**
     * Last option tapped. It is written in the click listener just before the request is sent and
     * read when the 1003 reply arrives, so nothing may reset it between the two.
     */
    private FamilyRelationship selectedRelationship;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "FamilyRelationshipSelector");
        // Runs on every resume, so the options list is rebuilt each time the screen comes back.
        populateViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        registerMessageReceiver();
    }

    /**
     * The receiver is created only once and reused on later starts, but it is pointed at this
     * fragment on every start.
     */
    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    /**
     * Needs bindViews to have run first, and reads currentUser from the base fragment. The
     * member's check mark is always hidden on this screen.
     */
    protected void populateViews() {
        titleView.setText(R.string.title_family_relations);

        ImageLoader.loadAvatar(getContext(), this.currentUser.getUserAvatarURL(), avatarView);
        checkView.setVisibility(View.GONE);

        // member data
        if (familyMember != null) {
            memberNameView.setText(familyMember.getCompleteName());
            ImageLoader.loadAvatar(getContext(), this.familyMember.getAvatarURL(), memberAvatarView);

            // options
            if (optionsContainer != null && familyMember.hasAllowedRelationships()) {
                // Clearing first keeps repeated resumes from stacking a second copy of every
                // option.
                optionsContainer.removeAllViews();

                for (FamilyRelationship opt : familyMember.getAllowedFamilyRels()) {
                    // Inflated with attachToRoot false, so the container's layout params apply
                    // while the view is added explicitly below.
                    View optionView =
                            LayoutInflater.from(
                                    optionsContainer.getContext()
                                    ).inflate(R.layout.layout_custom_checkbox_dark,
                                            optionsContainer,
                                            false
                                    );

                    if (optionView != null) {
                        ((TextView) optionView.findViewById(R.id.text))
                                .setText(opt.getFamilyRelationshipName());

                        optionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Marks the tapped option; other options are not unselected here.
                                v.setSelected(true);
                                // The tag is the option's FamilyRelationship, set below. The
                                // assignment inside the call stores the choice before the request
                                // goes out.
                                if (v.getTag() instanceof FamilyRelationship) {
                                    sendRelationship(
                                            familyMember,
                                            selectedRelationship = (FamilyRelationship) v.getTag()
                                    );
                                }
                            }
                        });
                        // Setting the tag after the listener works because the listener reads it
                        // only when the option is tapped.
                        optionView.setTag(opt);

                        // add view
                        optionsContainer.addView(optionView);
                    }
                }
            }
        }
    }

    /**
     * Reads only "extra_param_1"; a null bundle or a missing key leaves familyMember unchanged.
     */
    protected void restoreArguments(Bundle args) {
        if (args != null) {
            if (args.containsKey("extra_param_1"))
                this.familyMember = (GenericUserFamilyRels) args.getSerializable("extra_param_1");
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_arrow:
                // Back goes through the activity only while isContextValid accepts it.
                if (AppUtils.isContextValid(getActivity()))
                    getActivity().onBackPressed();
                break;

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets ProfileActivity's back-press listener to null while this screen is attached; other
        // host activities are left untouched.
        if (getActivity() instanceof ProfileActivity)
            ((ProfileActivity) getActivity()).setBackPressListener((BackPressListener) null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as newInstance, so restoreArguments can read either bundle.
        outState.putSerializable("extra_param_1", familyMember);
    }

    /**
     * Expects the layout to hold the toolbar, the family_member row and options_container. The
     * row's profile_picture is looked up inside that row, so it is kept apart from the toolbar's
     * view with the same id.
     */
    protected void bindViews(View content) {
        Toolbar toolbar = (Toolbar) content.findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        avatarView = (ImageView) toolbar.findViewById(R.id.profile_picture);
        View backArrow = toolbar.findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(this);

        final View familyMemberView = content.findViewById(R.id.family_member);
        memberNameView = (TextView) familyMemberView.findViewById(R.id.name);
        memberAvatarView = (ImageView) familyMemberView.findViewById(R.id.profile_picture);
        checkView = familyMemberView.findViewById(R.id.check);

        optionsContainer = (ViewGroup) content.findViewById(R.id.options_container);
    }

    /**
     * Puts the member into the arguments under "extra_param_1", which onCreateView reads when
     * there is no saved state.
     */
    public static FamilyRelationshipFragment newInstance(
            GenericUserFamilyRels familyRels
    ) {
        Bundle args = new Bundle();

        args.putSerializable("extra_param_1", familyRels);

        FamilyRelationshipFragment fragment = new FamilyRelationshipFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View tmpView =
                inflater.inflate(
                        R.layout.fragment_profile_family_step_2,
                        container,
                        false
                );

        // The saved state takes precedence over the arguments; both hold the member under
        // "extra_param_1".
        if (savedInstanceState != null)
            restoreArguments(savedInstanceState);
        else
            restoreArguments(getArguments());

        // Views are bound here, before onResume calls populateViews, which writes into them.
        bindViews(tmpView);

        return tmpView;
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray responseData) {
        super.onServerResponse(requestCode, responseData);

        switch (requestCode) {
            // 1003 is the reply to the relationship request sent by sendRelationship.
            case 1003:
                // When the activity is no longer valid, nothing is stored and the screen stays.
                // Otherwise, after the transaction, the back stack is popped down to the
                // ProfileFragment entry; flag 0 keeps that entry itself.
                if (AppUtils.isContextValid(getActivity())) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Creating the list when it is missing lets the add below work for a
                            // user with no relationships yet.
                            if (currentUser.getFamilyRelationships() == null) {
                                // init family relationships association list
                                currentUser.setFamilyRelationships(new RealmList<FamilyRelationship>());
                            }
                            // With no selected option, the transaction adds nothing.
                            if (selectedRelationship != null) {
                                // The option is filled in with the member before it joins the
                                // current user's list.
                                selectedRelationship.completeRelation(familyMember);
                                // add new relationship to association
                                currentUser.getFamilyRelationships().add(selectedRelationship);
                            }
                        }
                    });

                    // back to home
                    getActivity().getSupportFragmentManager().popBackStack(ProfileFragment.TAG, 0);
                }
                break;

        }

    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        // Every error, whatever the request code, shows the same generic alert.
        super.onServerError(requestCode, errorCode);

        // error handling
        pageCallbacks.showAlert(R.string.error_generic_operation);
    }

    @Override
    public void onRequestFailed(int requestCode) {

    }


    /* UTILS */

    /**
     * Send association to server <br/>
     *
     * @param familyRels the family member to associate
     * @param option     the chosen relationship
     */
    private void sendRelationship(
            GenericUserFamilyRels familyRels,
            FamilyRelationship option
    ) {
        // Stays null when either argument is null or when building the params throws. The
        // JSONException is only printed, and the array is handed to sendMessage as it is.
        Object[] chosenRels = null;
        if (familyRels != null && option != null)
            try {
                chosenRels = MessageBuilder.buildFamilyRelationParams(
                        this.currentUser,
                        familyRels,
                        option.getFamilyRelationshipID(),
                        option.getFamilyRelationshipName()
                );
            } catch (JSONException error) {
                error.printStackTrace();
            }

        // The message is sent only from a BaseActivity host, through the app-wide SocketManager,
        // with this fragment as the listener for the reply.
        if (getActivity() instanceof BaseActivity) {
            SocketManager
                    .getInstance(
                            (HLApp) getActivity().getApplication())
                    .sendMessage(this,
                            (BaseActivity) getActivity(),
                            chosenRels
                    );
        }

    }

}
