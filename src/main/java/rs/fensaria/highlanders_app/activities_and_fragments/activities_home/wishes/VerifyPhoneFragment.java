/*
 * Runs one wish-creation step that verifies the user's phone number by caller ID over the
 * websocket connection. On resume it sends a validate request if the user has a phone number, and
 * its reply (origin 1607) shows the verification code and enables Next; with no number an error
 * dialog opens and then goes back. When the host calls onNext, a check request is sent, and its
 * reply (1608) swaps the code panel for a result panel. On success it hands the step's wish
 * element to the host and confirms it. The code is kept across recreation in the saved state under
 * "extra_param_1".
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import com.afollestad.materialdialogs.MaterialDialog;
import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.DialogUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;
import us.highlanders.app.R;

public class VerifyPhoneFragment extends BaseFragment implements
		View.OnClickListener, ServerMessageListener, ServerResponseListener,
		WishesActivity.OnWishesEventListener {

	public static final String TAG = VerifyPhoneFragment.class.getCanonicalName();

	// Views
	private View verificationLayout, resultLayout;

	private TextView phoneCodeView, resultView, retryView;

	// Data
	private WishListElement wishElement;
	/**
	 * Code from the 1607 or 1608 reply; a null or invalid value is shown as a big dash by
	 * updateCodeView.
	 */
	private String verificationCode;

	/**
	 * VALIDATE asks the server for a code to show, and CHECK asks whether verification went
	 * through; requestVerification builds a different message for each.
	 */
	private enum VerificationAction {
		VALIDATE,
		CHECK
	}

	/**
	 * The arguments bundle is empty, so on first creation restoreState finds no code and the dash
	 * is shown.
	 */
	public static VerifyPhoneFragment newInstance() {
		Bundle args = new Bundle();
		VerifyPhoneFragment fragment = new VerifyPhoneFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this fragment with the wishes host so that onNext() is routed here while the
		// screen is active.
		wishesView.setListener(this);
	}

	@Override
	public void onNext() {
		// The host's Next action sends the check request, and the outcome arrives as origin 1608
		// in onServerResponse.
		requestVerification(VerificationAction.CHECK);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Arguments are read on first creation and saved state after recreation; both use the same
		// key in restoreState.
		restoreState(savedInstanceState == null ? getArguments() : savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_wishes_verify_code, container, false);
		bindViews(rootView);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Clears the host's back-press listener when this step leaves the foreground.
		if (getActivity() instanceof WishesActivity) {
			((WishesActivity) getActivity()).setBackPressListener((BackPressListener) null);
		}
	}
	
	@Override
	public void onStop() {
		onSaveInstanceState(new Bundle());
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		AnalyticsTracker.trackScreen(getContext(), "WishVerifyPhonenumber");
		wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);
		wishesView.showLoading();
		// A phone number is needed before a code can be requested; without one the dialog shows
		// the no-phone message and its OK button goes back.
		if (AppUtils.isStringValid(currentUser.getPhoneNumber())) {
			requestVerification(VerificationAction.VALIDATE);
		} else {
			showPhoneError(true);
		}
		// Shows a code restored from saved state, or the dash, before any reply arrives.
		updateCodeView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		registerMessageReceiver();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in restoreState.
		outState.putString("extra_param_1", verificationCode);
	}

	protected void registerMessageReceiver() {
		// The receiver is created once and reused; the listener is set again on every start.
		if (serverMessageReceiver == null) serverMessageReceiver = new ServerMessageReceiver();
		serverMessageReceiver.setListener(this);
	}

	protected void updateCodeView() {
		phoneCodeView.setText(AppUtils.isStringValid(verificationCode) ? verificationCode : getString(R.string.big_dash));
	}

	protected void restoreState(Bundle savedInstanceState) {
		// A missing bundle or key leaves the current code unchanged.
		if (savedInstanceState == null || !savedInstanceState.containsKey("extra_param_1")) return;
		verificationCode = savedInstanceState.getString("extra_param_1");
	}
	
	protected void bindViews(View rootView) {
		verificationLayout = rootView.findViewById(R.id.layout_verification_code);
		phoneCodeView = (TextView) rootView.findViewById(R.id.phone_code);
		resultLayout = rootView.findViewById(R.id.result_layout);
		resultView = (TextView) rootView.findViewById(R.id.result);
		retryView = (TextView) rootView.findViewById(R.id.retry_btn);
		// The retry button is the only view wired to onClick.
		retryView.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.retry_btn:
			// Retry sends a new validate request; its 1607 reply fades the code panel back in.
			requestVerification(VerificationAction.VALIDATE);
			break;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (getActivity() == null || !(getActivity() instanceof BaseActivity)) return;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (AppUtils.isContextValid(getActivity()) && getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
		}
	}

	@Override
	public void onServerResponse(int origin, JSONArray result) {
		super.onServerResponse(origin, result);
		// Each handled reply is a one-object array, and fields are read with opt methods, so a
		// missing string becomes empty and a missing flag becomes false instead of throwing.
		if (result != null && result.length() == 1) {
			switch (origin) {
				case 1600: {
					JSONArray items = result.optJSONObject(0).optJSONArray("items");
					// The element is replaced only when exactly one item came back; otherwise the
					// previous value, possibly null, is the one later confirmed.
					if (items != null && items.length() == 1) {
						wishElement = new WishListElement().deserializeToClass(items.optJSONObject(0));
					}
					wishesView.setTitle(result.optJSONObject(0).optString("title"));
					wishesView.setSubTitle(result.optJSONObject(0).optString("subTitle"));
					break;
				}
				case 1607: {
					verificationCode = result.optJSONObject(0).optString("callerIDVerificationCode");
					updateCodeView();
					// After a retry the code panel comes back in place of the failed result.
					verificationLayout.animate().alpha(1f).setDuration(350).start();
					resultLayout.animate().alpha(0f).setDuration(350).start();
					// Next is enabled only when the reply carried a usable code.
					wishesView.setSelected(AppUtils.isStringValid(verificationCode));
					break;
				}
				case 1608: {
					verificationCode = result.optJSONObject(0).optString("callerIDVerificationCode");
					// A missing "isValidated" reads as false, which shows the failure text and the
					// retry button.
					boolean success = result.optJSONObject(0).optBoolean("isValidated");
					resultView.setText(success ? R.string.wish_verification_success :
							R.string.wish_verification_failed);
					retryView.setVisibility(success ? View.GONE : View.VISIBLE);
					// The colour is applied only while a context is available; the text and
					// visibility above are set either way.
					if (AppUtils.isContextValid(getContext())) {
						resultView.setTextColor(AppUtils.getColor(getContext(), success ?
								R.color.colorAccent : R.color.black_87));
					}
					verificationLayout.animate().alpha(0f).setDuration(350).start();
					resultLayout.animate().alpha(1f).setDuration(350).start();
					if (success) {
						// Confirmation runs 300 ms later, while the 350 ms panel fade is still
						// under way; wishesView is checked again when the runnable runs.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (wishesView != null) {
									wishesView.setSelectedElement(wishElement);
									wishesView.confirmSelection();
								}
							}
						}, 300);
					}
					break;
				}
			}
			// Returning here keeps a handled reply, including one with an unlisted origin, from
			// reaching the error path below.
			return;
		}
		// Falls through to onServerError with code 0, so an unexpected result shape produces the same
		// dialog as a server error.
		onServerError(origin, 0);
	}

	@Override
	public void onServerError(int origin, int errorCode) {
		super.onServerError(origin, errorCode);
		// Any server error shows the general validation message, whose OK goes back, and disables
		// Next.
		showPhoneError(false);
		wishesView.setSelected(false);
	}

	private void requestVerification(VerificationAction action) {
		Object[] requestParams = null;
		try {
			if (action == VerificationAction.VALIDATE) {
				// VALIDATE sends the user ID and full name, while CHECK sends only the user ID.
				requestParams = MessageBuilder.validateCallerId(currentUser.getUserId(), currentUser.getCompleteName());
			} else if (action == VerificationAction.CHECK) {
				requestParams = MessageBuilder.checkCallerId(currentUser.getUserId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The message is sent only when the host is a BaseActivity; otherwise nothing is sent and
		// no reply follows.
		if (getActivity() instanceof BaseActivity) {
			SocketManager.getInstance((HLApp) getActivity().getApplication())
					.sendMessage(this, (BaseActivity) getActivity(), requestParams);
		}
	}

	// Utilities
    private void showPhoneError(final boolean isAbsentNumber) {
        final MaterialDialog errorDialog = DialogUtils.createDialog(getContext(),
                R.layout.custom_dialog_generic_title_text_btns);
        // If no dialog could be built, nothing is shown and the user stays on this step.
        if (errorDialog == null) return;

        View view = errorDialog.getCustomView();
        if (view != null) {
            // Hiding the title and the negative button leaves a single OK action.
            view.findViewById(R.id.dialog_title).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.dialog_message)).setText(isAbsentNumber ?
					R.string.error_phone_validation_no_phone : R.string.error_phone_validation_2);
            view.findViewById(R.id.button_negative).setVisibility(View.GONE);
            final Button okBtn = (Button) view.findViewById(R.id.button_positive);
            okBtn.setText(R.string.ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDialog.dismiss();
                    // The back press runs 300 ms after the dismiss and only if the activity is
                    // still valid.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AppUtils.isContextValid(getActivity())) getActivity().onBackPressed();
                        }
                    }, 300);
                }
            });
        }
        errorDialog.show();
    }

	@Override
	public void onRequestFailed(int origin) {
		// A failed request clears the page content through the page callbacks.
		pageCallbacks.clearContent();
	}
}
