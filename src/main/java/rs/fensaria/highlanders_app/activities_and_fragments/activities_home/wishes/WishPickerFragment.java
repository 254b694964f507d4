/*
 * Shows year, hour, minute and optional AM/PM number pickers for a wish, and hands the chosen
 * values to the host wishes screen when it calls onNext. The time format comes from the saved
 * state or the fragment arguments in onCreateView, before setupPickers binds each picker to a
 * PickerChangeListener that copies its raw value into a selected* field. onResume asks the host to
 * reload elements and reshapes the pickers for 12 or 24 hours. Server responses set the title, the
 * subtitle and, when exactly one item arrives, the selected element. onNext then sends the host a
 * Bundle with "year" and a zero-padded "HH:mm" "time" and asks it to confirm.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import org.json.JSONArray;

import rs.fensaria.highlanders_app.base.BackPressListener;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import us.highlanders.app.R;

/**
 * Fragment letting the user pick a year and a time.
 */
public class WishPickerFragment extends BaseFragment implements View.OnClickListener, ServerMessageListener,
        ServerResponseListener, WishesActivity.OnWishesEventListener {

    public static final String TAG = WishPickerFragment.class.getCanonicalName();

    // time range values (both 12 and 24 hour clocks
    private int selectedYear, selectedHour, selectedMinute, selectedAmPm;

    /**
     * Assigned in setupPickers during onCreateView; updatePickerLayout dereferences them, so it
     * can only run once the view has been created.
     */
    private NumberPicker yearPicker, hourPicker, minutePicker, amPmPicker;

    /**
     * onPause cancels this task with interruption if it is set and not already cancelled.
     */
    private AsyncTask<Void, Void, String[]> pendingTask;

    // type of time format to be shown
    private WishesActivity.TimeFormat timeFormat;

    // selected wish
    private WishListElement selectedElement;

    @Override
    public void onNext() {
        // pass the selected time values and the selected element to the host
        Bundle params = new Bundle();
        // The year picker holds real years, so its raw value is sent as is.
        params.putString("year", String.valueOf(selectedYear));
        // Hours and minutes are zero-padded to two digits, e.g. hour 7 and minute 5 give "07:05".
        // In 12-hour mode the picker index 0..11 stands for 12, 1..11 and PM adds 12 hours.
        int hour = timeFormat == WishesActivity.TimeFormat.HOURS_12 ? selectedHour + 12 * selectedAmPm : selectedHour;
        params.putString("time", (hour < 10 ? "0" + hour : String.valueOf(hour))
                + ":" + (selectedMinute < 10 ? "0" + selectedMinute : String.valueOf(selectedMinute)));
        // Step data is handed over before the selected element and the confirmation;
        // selectedElement stays null unless a server response carried exactly one item.
        wishesView.addStepData(params);
        wishesView.setSelectedElement(selectedElement);

        wishesView.confirmSelection();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The cast is guarded because a different host activity has no back-press listener to
        // clear.
        if (getActivity() instanceof WishesActivity) {
            ((WishesActivity) getActivity()).setBackPressListener((BackPressListener) null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) lets the running task's thread be interrupted rather than left to finish.
        if (pendingTask != null && !pendingTask.isCancelled())
            pendingTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume refreshes the toolbar, menu and picker layout every time it runs, so a format change
        // takes effect here.
        AnalyticsTracker.trackScreen(getContext(), "WishPickerSelector");

        // The element list is requested again on every resume, not only the first time.
        wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);

        wishesView.refreshViews();

        wishesView.showLoading();

        wishesView.setSelected(true);

        // update the layout based on the time format
        updatePickerLayout();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is created once and reused, so later onStart calls only re-bind this
        // fragment as its listener.
        registerListener();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uses the same key as newInstance and restoreState, so the time format survives
        // recreation.
        outState.putSerializable("extra_param_1", timeFormat);
    }

    /**
     * Register the object as listener to the server events
     */
    protected void registerListener() {
        if (serverMessageReceiver == null)
            serverMessageReceiver = new ServerMessageReceiver();
        serverMessageReceiver.setListener(this);
    }

    /**
     * Update the picker layout based on the time format
     */
    protected void updatePickerLayout() {

        // If timeFormat is null, neither branch runs and the pickers keep their inflated layout.
        // In 24-hour mode the hour and minute pickers split the weight 0.5 each; in 12-hour mode
        // the three time pickers get a third each.
        if (timeFormat == WishesActivity.TimeFormat.HOURS_24) {
            amPmPicker.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourPicker.getLayoutParams();
            params.weight = 0.5f;
            hourPicker.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) minutePicker.getLayoutParams();
            params.weight = 0.5f;
            minutePicker.setLayoutParams(params);
            // The maximum is set before the labels, so the range is 0..23 when the 24-hour labels
            // are applied.
            hourPicker.setMaxValue(23);
            hourPicker.setDisplayedValues(getResources().getStringArray(R.array.picker_time_hour_24));

        } else if (timeFormat == WishesActivity.TimeFormat.HOURS_12) {
            amPmPicker.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourPicker.getLayoutParams();
            params.weight = 0.33333334f;
            hourPicker.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) minutePicker.getLayoutParams();
            params.weight = 0.33333334f;
            minutePicker.setLayoutParams(params);
            params = (LinearLayout.LayoutParams) amPmPicker.getLayoutParams();
            params.weight = 0.33333334f;
            amPmPicker.setLayoutParams(params);
            // The 12-hour range is 0..11, and the AM/PM picker supplies the other half of the day.
            hourPicker.setMaxValue(11);
            hourPicker.setDisplayedValues(getResources().getStringArray(R.array.picker_time_hour_12));
        }
    }

    protected void restoreState(Bundle bundle) {
        // A null bundle or a missing key leaves timeFormat unchanged.
        if (bundle != null && bundle.containsKey("extra_param_1")) {
            timeFormat = (WishesActivity.TimeFormat) bundle.getSerializable("extra_param_1");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    // ----------------------------------
    // Helpers
    // ----------------------------------

    /**
     * Instance creator
     *  @param timeFormat format of time to be shown
     * @return new instance of the fragment
     */
    public static WishPickerFragment newInstance(WishesActivity.TimeFormat timeFormat) {
        Bundle args = new Bundle();
        // Read back by restoreState in onCreateView when there is no saved state.
        args.putSerializable("extra_param_1", timeFormat);
        WishPickerFragment fragment = new WishPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host's listener is set at this point, before any view exists. Callbacks that
        // touch the pickers must therefore wait until after onCreateView.
        wishesView.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestFailed(int actionCode) {
        // A failed request clears the page content through the page callbacks.
        pageCallbacks.clearContent();
    }

    /**
     * Setup the pickers with the initial values
     * @param view root view
     */
    protected void setupPickers(View view) {
        // years picker
        yearPicker = (NumberPicker) view.findViewById(R.id.years);
        yearPicker.setOnValueChangedListener(new PickerChangeListener(PickerField.YEAR));
        // The range runs from the current year Y to Y+201. selectedYear is seeded here because the
        // listener only fires on a change. Hour, minute and AM/PM start at 0, matching the fields'
        // defaults, so onNext with untouched pickers sends "00:00".
        selectedYear = Calendar.getInstance().get(Calendar.YEAR);
        yearPicker.setMinValue(selectedYear);
        yearPicker.setMaxValue(selectedYear + 201);
        yearPicker.setValue(selectedYear);
        // hour of day picker
        hourPicker = (NumberPicker) view.findViewById(R.id.hour_of_day);
        hourPicker.setOnValueChangedListener(new PickerChangeListener(PickerField.HOUR_OF_DAY));
        hourPicker.setValue(0);
        // minute picker
        minutePicker = (NumberPicker) view.findViewById(R.id.minute);
        minutePicker.setOnValueChangedListener(new PickerChangeListener(PickerField.MINUTE));
        minutePicker.setDisplayedValues(getResources().getStringArray(R.array.picker_time_minute));
        minutePicker.setValue(0);
        // am/pm picker
        amPmPicker = (NumberPicker) view.findViewById(R.id.ante_post_meridiem);
        amPmPicker.setOnValueChangedListener(new PickerChangeListener(PickerField.AM_PM));
        amPmPicker.setDisplayedValues(getResources().getStringArray(R.array.picker_time_am_pm));
        amPmPicker.setValue(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state takes precedence over the arguments, so the restored format is the one last
        // saved.
        restoreState(savedInstanceState != null ? savedInstanceState : getArguments());

        // set the initial view
        View mainView = inflater.inflate(R.layout.fragment_wishes_pickers, container, false);
        // The pickers must exist before onResume calls updatePickerLayout.
        setupPickers(mainView);
        return mainView;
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

        if (getActivity() != null && !(getActivity() instanceof BaseActivity))
            return;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (!AppUtils.isContextValid(getActivity()) || !(getActivity() instanceof BaseActivity))
            return;

        BaseActivity activity = (BaseActivity) getActivity();
    }

    @Override
    public void onServerResponse(int type, JSONArray wishes) {
        super.onServerResponse(type, wishes);

        // A null or empty response is ignored and leaves the title and selection as they were.
        if (wishes == null || wishes.length() == 0)
            return;

        // Only the first entry is read. Its "items" array replaces selectedElement only when it
        // holds exactly one item; with 0 or 2 items the previous selection stays.
        JSONArray items = wishes.optJSONObject(0).optJSONArray("items");
        if (items != null && items.length() == 1) {
            selectedElement = new WishListElement().deserializeToClass(items.optJSONObject(0));
        }

        // update the title and subtitle
        wishesView.setTitle(wishes.optJSONObject(0).optString("title"));
        // optString yields an empty string when the key is absent, so a missing subtitle blanks
        // the shown one.
        wishesView.setSubTitle(wishes.optJSONObject(0).optString("subTitle"));
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);
    }

    // ----------------------------------
    // Inner class
    // ----------------------------------

    /**
     * Fields of the selector
     */
    private enum PickerField {
        YEAR,
        HOUR_OF_DAY,
        MINUTE,
        AM_PM
    }

    /**
     * Listener for the picker changes
     */
    private class PickerChangeListener implements NumberPicker.OnValueChangeListener {

        /**
         * Fixed at construction, so each picker always writes to the same field.
         */
        private PickerField pickerField;

        PickerChangeListener(PickerField field) {
            pickerField = field;
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            // Each listener is bound to one field and stores the new raw picker value into it.
            if (pickerField != null) {
                // Values are stored raw. In 12-hour mode the hour is the picker index, and onNext
                // converts it, e.g. index 3 with PM (1) gives 3 + 12 = 15.
                switch (pickerField) {
                    case YEAR:
                        selectedYear = newVal;
                        break;
                    case AM_PM:
                        selectedAmPm = newVal;
                        break;
                    case HOUR_OF_DAY:
                        selectedHour = newVal;
                        break;
                    case MINUTE:
                        selectedMinute = newVal;
                        break;
                }
            }
        }
    }
}
