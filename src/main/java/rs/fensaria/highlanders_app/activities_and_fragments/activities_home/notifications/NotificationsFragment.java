package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.image.NotificationDotHelper;

import us.highlanders.app.R;

/**
 * Fragment showing the notifications screen.
 */
public class NotificationsFragment extends BaseFragment {

    /**
     * Tag used to identify this fragment
     */
    public static final String TAG = NotificationsFragment.class.getCanonicalName();

    /**
     * Implemented by the host to provide the notification helper
     */
    public interface HostProvider {

        /**
         * Returns the notification helper
         *
         * @return The notification helper
         */
        public NotificationDotHelper getHelper();
    }

    /**
     * Host providing the notification helper, if the attached context implements it
     */
    private NotificationsFragment.HostProvider host;

    private NotificationDotHelper helper;

    /**
     * Static factory, creates the fragment with an empty arguments bundle
     *
     * @return returns an instance of the fragment
     */
    public static NotificationsFragment newInstance() {

        NotificationsFragment fragment = new NotificationsFragment();
        // Arguments are set to an empty bundle so that getArguments() is never null when the view is created
        // without saved state.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Takes the host from the context when it implements the host provider interface
     *
     * @param context The context the fragment is attached to
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        /** Assign host from context if it is an instance of the host provider interface */
        if (context instanceof NotificationsFragment.HostProvider)
            host = (NotificationsFragment.HostProvider) context;
    }

    /**
     * Takes the host from the activity when it implements the host provider interface
     *
     * @param activity The activity the fragment is attached to
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        /** Assign host from activity if it is an instance of the host provider interface */
        if (activity instanceof NotificationsFragment.HostProvider)
            host = (NotificationsFragment.HostProvider) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Turns on the options menu for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Creates the view of this fragment
     *
     * @param inflater           Layout inflater used to create the view
     * @param container          Parent view that will host this fragment
     * @param savedInstanceState The previously saved state, if any
     * @return The view that will be shown in this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        /** Create the view that will be hosted by this fragment instance */
        View root = inflater.inflate(R.layout.home_fragment_notifications, container, false);

        // Saved state wins over the arguments; with neither, the empty arguments bundle from
        // newInstance is passed.
        onLoadState(savedInstanceState  == null ? getArguments() : savedInstanceState);

        /** Execute views setup */
        setupViews(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * Executes initial views setup after the fragments view has been created
     *
     * @param root The view that has been created for this fragment
     */
    protected void setupViews(View root) {

        /** If the host provides a helper, take it */
        if (helper == null && host != null) helper = host.getHelper();

        if (helper != null) {

            // The helper is attached to every new root view, so it follows the current view after
            // a recreate.
            helper.attachView(root);
        }
        // Going back starts the home activity on the remembered tab and then finishes the hosting
        // activity instead of popping the fragment.
        root.findViewById(R.id.back_arrow).setOnClickListener(v -> {
            startActivity(
                    new HomeIntent(
                            NotificationsFragment.this,
                            root.getContext(),
                            HomeActivity.class));
            // The activity may already be detached when the click arrives, so it is checked before
            // finishing.
            if (getActivity() != null ) getActivity().finish();
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();

        // The screen is tracked on every resume, not only on the first show.
        AnalyticsTracker.trackScreen(getContext(), "Notification");

        // Resume and pause of the helper are paired with the fragment lifecycle; a null helper
        // skips both.
        if (helper != null) helper.resume();

        /** Data bind trigger for this fragment */
        onDataReady();
    }

    @Override
    public void onPause() {

        super.onPause();

        if (helper != null) helper.pause();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    /**
     * Event handler for when this fragment is ready for view data binding
     */
    protected void onDataReady() {

        /** To be overriden when needed */
    }

    protected void onLoadState(Bundle savedInstanceState) {

        /** To be overriden when needed */
    }
}
