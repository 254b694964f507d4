package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;

import us.highlanders.app.R;

/**
 * First step of the wish flow: the user enters the wish name. It sets up the root wish and enables
 * next only while the name is not empty.
 */
public class WishNameFragment extends BaseFragment implements
        View.OnClickListener,
        ServerMessageListener,
        ServerResponseListener,
        WishesActivity.OnWishesEventListener {

    //region INTERFACES
    //endregion INTERFACES

    ////////////////////
    /////CONSTANTS//////
    ////////////////////
    //region CONSTANTS
    public final static String TAG = WishNameFragment.class.getCanonicalName();
    //endregion //CONSTANTS

    ////////////////////
    ///INSTANCE VARS////
    ////////////////////
    //region INSTANCE VARS

    //the view holder
    private EditText nameField;
    //endregion //INSTANCE VARS

    ////////////////////////////////////
    ////CONSTRUCTOR AND INITIALIZERS////
    ////////////////////////////////////
    //region CONSTRUCTOR AND INITIALIZERS
    public WishNameFragment() {

    }

    public static WishNameFragment newInstance() {

        Bundle args = new Bundle();

        WishNameFragment fragment = new WishNameFragment();
        fragment.setArguments(args);

        return fragment;
    }
    //endregion CONSTRUCTOR AND INITIALIZERS

    //////////////////
    ////LIFECYCLE////
    ////////////////
    //region LIFECYCLE

    //region OVERRIDDEN METHODS
    @Override
    public void onNext() {

        // The typed name is passed to the wish view through setWishName before the step is confirmed.
        wishesView.setWishName(nameField.getText().toString());
        wishesView.confirmSelection();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof WishesActivity)
            ((WishesActivity) getActivity()).setBackPressListener((BackPressListener) null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the step pauses, because the name field took focus in
        // setupNameInput.
        AppUtils.hideKeyboard((View) nameField);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getContext(), "WishName");

        setupNameInput();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestFailed(int errorCode) {

        pageCallbacks.showGenericError();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    //endregion OVERRIDDEN METHODS

    //region SUPPORT METHODS
    protected void setupNameInput() {

        wishesView.getTitleView().setVisibility(View.GONE);
        wishesView.getHeaderView().setVisibility(View.GONE);
        wishesView.showContent();
        // The toolbar title tells editing apart from creating, depending on whether a saved wish
        // is being edited.
        wishesView.setToolbarTitle(
                wishesView.isEditingWish() ?
                    R.string.wish_preview_edit :
                    R.string.title_create_wish);

        // Next is re-checked 300 ms later from the current text; the Handler is tied to the thread
        // it is created on.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {

                                          wishesView.setSelected(nameField.getText().length() > 0);
                                      }
                                  },
                300);
        nameField.requestFocus();
    }

    protected void setupArguments(Bundle savedInstanceState) {
    }
    //endregion SUPPORT METHODS

    //endregion //LIFECYCLE

    ////////////////////////////////////
    ///////ABSTRACT IMPLEMENTATIONS/////
    ////////////////////////////////////
    //region INTERFACES IMPLEMENTATION
    //endregion //INTERFACES IMPLEMENTATION

    ///////////////////
    ///OVERRIDE(ONE)///
    ///////////////////
    //region OVERRIDES

    //region SYSTEM CALLBACKS

    //region CLICK LISTENER METHODS
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }
    //endregion CLICK LISTENER METHODS

    //endregion SYSTEM CALLBACKS

    //region VIEW INITIALIZATION
    protected void initViews(View fragmentView) {

        //find the view holders
        nameField = (EditText) fragmentView.findViewById(R.id.wish_name);
        nameField.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Next follows the field live: enabled only while at least one character
                        // is present.
                        wishesView.setSelected(s.length() > 0);
                    }
                });

        // When editing, the field is pre-filled with the existing wish name; a null or invalid
        // name leaves it empty.
        String wishName = null;
        if (wishesView.isEditingWish()) {
            wishName = wishesView.getWish().getName();
        }

        if (AppUtils.isStringValid(wishName)) {

            nameField.setText(wishName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts a new flow with a root wish at step 1 of 6 and shows refreshing until the view
        // reports content.
        WishListElement wishRoot = new WishListElement("root");
        wishRoot.setStepsTotal(6);
        wishRoot.setStep(1);
        wishesView.setSelectedElement(wishRoot);
        wishesView.setRefreshing(true);
        wishesView.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setupArguments(savedInstanceState == null ? getArguments() : savedInstanceState);

        //generate the fragment view
        int layoutResource = R.layout.fragment_wishes_name;
        View fragmentView = inflater.inflate(layoutResource, container, false);

        //initiate Views and listeners on these
        initViews(fragmentView);

        //return the inflated view
        return fragmentView;
    }
    //endregion VIEW INITIALIZATION

    //region ON DATA MANIPULATION
    //endregion ON DATA MANIPULATION
    //endregion //OVERRIDES
    //endregion ////////////// OVERRIDE

    //region INTERFACE IMPLEMENTATIONS (if any)
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);

        if (getActivity() != null && (!(getActivity() instanceof BaseActivity))) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
        super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults);

        if (AppUtils.isContextValid(getActivity()) && getActivity() instanceof BaseActivity) {

            BaseActivity activity = (BaseActivity) getActivity();
        }
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray aResponse) {
        super.onServerResponse(requestCode, aResponse);

        switch (requestCode) {

            case 4000: {



            } break;
        }
    }

    @Override
    public void onServerError(int requestCode, int messageCode) {
        super.onServerError(requestCode, messageCode);

        switch (requestCode) {

            case 1605: {

            } break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    //endregion INTERFACE IMPLEMENTATIONS

    ///////////////
    //INNER CLASS//
    ///////////////
    //region INNER CLASS
    //endregion //INNER CLASS

    ///////////////////
    ////OBSERVABLES////
    ///////////////////
    //region OBSERVABLES
    //endregion //OBSERVABLES
}
