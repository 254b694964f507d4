/*
 * Android fragment for the last step of a redeem: it reads an identity, a marketplace and an
 * amount from its arguments, turns the amount into a redeem value through the marketplace, and
 * shows that value with the converted money text, the marketplace picture and a cash-or-gift
 * question. Confirm sends a request through the socket manager, and a server response with request
 * id 5001 fades in a confirmation overlay. Errors reported through handleErrorWithMessage become
 * an alert. Edit pops one back-stack entry, while done and back pop to the SettingsFragment entry.
 * The fragment registers itself as the settings activity's back-press listener in
 * onActivityCreated and clears it on back and on detach.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.MarketPlace;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerEventListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

public class RedeemConfirmFragment extends BaseFragment implements ServerEventListener, ServerResponseListener,
        View.OnClickListener, BackPressListener {

    public static final String TAG = RedeemConfirmFragment.class.getCanonicalName();

    /**
     * Read from "extra_param_1". It stays null if the key is absent, and updateViews then leaves
     * the toolbar avatar unchanged.
     */
    private HLIdentity identity;
    /**
     * Read from "extra_param_2". While it is null, updateViews fills no amount views and
     * redeemValue is not computed.
     */
    private MarketPlace marketPlace;

    /**
     * Read from "extra_param_3". It stays 0.0 when the key is absent.
     */
    private double amount;
    /**
     * Set in updateViews from amount through the marketplace conversion. It is both the number
     * shown as the declared amount and the value submitRedeem sends, and it stays 0 until
     * updateViews has run with a marketplace.
     */
    private long redeemValue;

    private TextView declaredAmountText, convertedAmountText, redeemMethodText;

    private ImageView marketPlacePicture;

    private View confirmOverlay;

    private SettingsCallback settingsCallback;

    /**
     * Visibility is switched on only when the fade starts, so the overlay fades to full alpha over
     * 300 ms. If the view was not bound, nothing happens.
     */
    private void showConfirmOverlay() {
        if (confirmOverlay != null) {
            confirmOverlay.animate()
                    .alpha(1.0f)
                    .setDuration(300)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            confirmOverlay.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
        }
    }

    /**
     * Builds the request from the identity id, the marketplace and the computed redeemValue. It
     * sends only while the activity context is valid, and passes this fragment as the response
     * listener so the reply reaches onServerResponse.
     */
    private void submitRedeem() {
        Object[] params = null;

        try {
            params = MessageBuilder.buildRedeemRequest(identity.getId(), marketPlace, redeemValue);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (AppUtils.isContextValid(getActivity()))
            SocketManager.getInstance((HLApp) getActivity().getApplication()).
                    sendMessage(this, (BaseActivity) getActivity(), params);
    }


    /**
     * Puts the current user's avatar back in the toolbar, replacing the identity avatar that
     * updateViews set.
     */
    @Override
    public void onPause() {
        super.onPause();
        settingsCallback.setToolbarImage(currentUser.getUserAvatarURL());
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "SettingsRedeemHeartsSelection");
        // Runs on every resume, so the title, avatar and redeemValue are refreshed each time the
        // screen comes back.
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerMessageReceiver();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // settingsCallback stays null for any other host. onPause and updateViews call it without
        // a check, so they rely on the host implementing SettingsCallback.
        if (context instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Edit and done leave this screen without back, so the listener is cleared here too.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).setBackPressListener(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This registration pairs with the clearing in onDetach and onBackPressed, so the activity
        // forwards back presses here only while this screen is attached.
        if (getActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getActivity()).setBackPressListener(this);
        }
    }

    protected void bindViews(View rootView) {
        declaredAmountText = rootView.findViewById(R.id.declared_amount);
        convertedAmountText = rootView.findViewById(R.id.converted_amount);
        redeemMethodText = rootView.findViewById(R.id.redeem_method);

        marketPlacePicture = rootView.findViewById(R.id.mktplace_picture);

        confirmOverlay = rootView.findViewById(R.id.confirm_overlay);

        // All three buttons share onClick, which tells them apart by view id.
        rootView.findViewById(R.id.edit_btn).setOnClickListener(this);
        rootView.findViewById(R.id.confirm_btn).setOnClickListener(this);
        rootView.findViewById(R.id.done_btn).setOnClickListener(this);
    }

    /**
     * The existing receiver is reused when present, and its listener is reset to this fragment on
     * every start.
     */
    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }

        serverMessageReceiver.setListener(this);
    }

    protected void updateViews() {
        settingsCallback.setToolbarTitle(R.string.section_redeem_title);

        // The toolbar avatar is left as set in onPause when no identity was passed.
        if (identity != null) {
            settingsCallback.setToolbarImage(identity.getAvatarURL());

        }

        if (marketPlace != null) {
            // The declared amount text shows this converted-back value, not the raw amount
            // argument.
            redeemValue = marketPlace.revertCurrentConversion(amount);

            declaredAmountText.setText(AppUtils.formatNumber(redeemValue));
            convertedAmountText.setText(marketPlace.getReadableMoneyConverted());

            ImageLoader.loadImage(getContext(), marketPlace.getAvatarURL(), marketPlacePicture);

            // The question is the cash string or the gift string, depending on marketPlace.isCash,
            // with "?" appended.
            redeemMethodText.setText(String.format(Locale.getDefault(), "%s?", getString(marketPlace.isCash(getContext()) ?
                    R.string.redeem_method_cash :
                    R.string.redeem_method_gift)));

        }
    }

    /**
     * Missing keys leave the matching field at its default of null or 0.0. The keys must match
     * those written by newInstance.
     */
    protected void readArguments(Bundle arguments) {
        if (arguments != null) {
            if (arguments.containsKey("extra_param_1"))
                identity = (HLIdentity) arguments.getSerializable("extra_param_1");

            if (arguments.containsKey("extra_param_2"))
                marketPlace = (MarketPlace) arguments.getSerializable("extra_param_2");

            if (arguments.containsKey("extra_param_3"))
                amount = arguments.getDouble("extra_param_3");
        }
    }

    @Override
    public void onBackPressed() {
        if (AppUtils.isContextValid(getActivity())) {
            // Back pops the stack to the SettingsFragment entry, then clears the listener so
            // it does not outlive this screen.
            getActivity().getSupportFragmentManager().popBackStack(SettingsFragment.TAG, 0);

            if (getActivity() instanceof SettingsActivity) {
                ((SettingsActivity) getActivity()).setBackPressListener(null);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (AppUtils.isContextValid(getActivity())) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

            // Clicks from any other view id fall through without action.
            switch (view.getId()) {
                case R.id.edit_btn:
                    // Edit pops only the top entry, returning to the previous screen with its
                    // input.
                    fragmentManager.popBackStack();
                    break;

                case R.id.confirm_btn:
                    submitRedeem();
                    break;

                case R.id.done_btn:
                    // Done pops everything back to the SettingsFragment entry, the same as
                    // back.
                    fragmentManager.popBackStack(SettingsFragment.TAG, 0);
                    break;
            }
        }
    }

    /**
     * Packs the three values under the keys that readArguments reads back in onCreateView.
     */
    public static RedeemConfirmFragment newInstance(HLIdentity identity, MarketPlace marketPlace,
                                                    double amount) {
        Bundle args = new Bundle();

        args.putSerializable("extra_param_1", identity);
        args.putSerializable("extra_param_2", marketPlace);
        args.putDouble("extra_param_3", amount);

        RedeemConfirmFragment fragment = new RedeemConfirmFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_redeem_confirm,
                container, false);

        // Arguments are read before the views are bound, so updateViews in onResume finds the
        // fields already set.
        readArguments(getArguments());

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onServerResponse(int requestId, JSONArray jData) {
        super.onServerResponse(requestId, jData);

        // Only request id 5001 has a visible effect; other responses are handled just by the base
        // class.
        switch (requestId) {
            case 5001:
                showConfirmOverlay();

                break;

        }
    }

    @Override
    public void onServerError(int requestId, int ack) {
        // No handling beyond the base class for any request id.
        super.onServerError(requestId, ack);

    }

    @Override
    public void handleErrorWithMessage(int requestId, int error, String details) {
        // The generic message is the default. For request 5001 with error 3018 the alert shows the
        // server's details text instead; for example, 5001 with any other error, or 3018 on
        // another request, still shows the generic text.
        String errMsg = getString(R.string.error_generic_operation);

        // only error 3018 on the redeem request shows the server's own details
        switch (requestId) {
            case 5001:
                errMsg = error == 3018 ?
                        details :
                        errMsg;
                break;

        }

        // Every error routed here ends in exactly one alert through the page callbacks.
        pageCallbacks.showAlert(errMsg);
    }

    @Override
    public void onRequestFailed(int requestId) {

    }

}
