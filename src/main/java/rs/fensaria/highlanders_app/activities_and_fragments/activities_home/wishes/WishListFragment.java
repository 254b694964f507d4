/*
 * Shows the wish list the host screen loads from the server, lets the user pick at most one row,
 * and hands the pick back to the host. Two flags come from the arguments or saved state: showAll
 * is sent with every load request, and compactView is given to the adapter. Each onResume asks the
 * host (wishesView) for ELEMENTS and attaches the adapter built in onActivityCreated. A response
 * of request type 1600 goes to showWishes, which refills the same wishes list the adapter holds. A
 * row tap toggles the selection and reports it, and onNext passes the selected element to the host
 * to confirm.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.wishes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import app.adapters.WishListAdapter;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.BaseFragment;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import us.highlanders.app.R;

public class WishListFragment
		extends BaseFragment
		implements
		View.OnClickListener,
		ServerMessageListener,
		ServerResponseListener,
		WishesActivity.OnWishesEventListener
{
	public static final String TAG = WishListFragment.class.getCanonicalName();

	private ListView						listView;
	private View							noResultView;
	private SwipeRefreshLayout				swipeRefreshLayout;
	/**
	 * Read from the key extra_param_1; it is passed on every load request, both on resume and on
	 * pull-to-refresh.
	 */
	private boolean showAll;
	/**
	 * Read from the key extra_param_2; it is used only when the adapter is built, so changing it
	 * later does not affect an adapter that already exists.
	 */
	private boolean compactView;
	/**
	 * Set by markSkipNextResponse and cleared by showWishes, so exactly one later list response is
	 * dropped.
	 */
	private boolean skipNextResponse;
	private WishListAdapter adapter;
	/**
	 * The adapter is given this instance, so showWishes clears and refills it in place instead of
	 * replacing it.
	 */
	private List<WishListElement> wishes = new ArrayList<>();
	/**
	 * Holds the last tapped element, even when that tap deselected it.
	 */
	private WishListElement selectedElement;

	public WishListFragment()
	{
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Saved state wins over the arguments, so a recreated fragment keeps the values written by
		// onSaveInstanceState.
		readArguments((savedInstanceState == null) ? getArguments() : savedInstanceState);
		View myInflatedView = inflater.inflate(R.layout.fragment_wishes_base_list, container, false);
		initViews(myInflatedView);
		return myInflatedView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			// The adapter is built only when an activity is present.
			adapter = new WishListAdapter(getActivity(), wishes, compactView);
		}
		// Registers as the host's listener, so the host's onNext call reaches this fragment.
		wishesView.setListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		if ((getActivity() == null) || !(getActivity() instanceof BaseActivity)) return;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (!AppUtils.isContextValid(getActivity()) || !(getActivity() instanceof BaseActivity)) return;

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if ((getActivity() instanceof WishesActivity)) {
			((WishesActivity) getActivity()).setBackPressListener(null);
		}
	}

	public void markSkipNextResponse() {
		skipNextResponse = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsTracker.trackScreen(getContext(), "WishStandardList");
		// Every resume starts a fresh load and shows loading before the adapter is attached to the
		// list.
		wishesView.loadElements(WishesActivity.ListType.ELEMENTS, showAll);
		wishesView.showLoading();
		setupAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart()
	{
		super.onStart();
		registerMessageReceiver();
	}

	protected void registerMessageReceiver()
	{
		// The receiver is kept across starts; only its listener is set again.
		if (serverMessageReceiver == null) {
			serverMessageReceiver = new ServerMessageReceiver();
		}
		serverMessageReceiver.setListener(this);
	}

	public void onMessage(String message) {
		// The adapter stores the text and then redraws its rows.
		adapter.setAddedString(message);
		adapter.notifyDataSetChanged();
	}

	protected void setupAdapter() {
		listView.setAdapter(adapter);
	}


	@Override
	public void onServerResponse(int requesType, JSONArray responseArray)
	{
		super.onServerResponse(requesType, responseArray);
		AppUtils.setRefreshing(swipeRefreshLayout, false);

		// Only request type 1600 is handled; other types only stop the refresh indicator.
		switch (requesType) {
			case 1600: {
				showWishes(responseArray);
				// The host's listener may have been cleared meanwhile. Setting it again after handling
				// keeps the Next button reaching this fragment.
				if(wishesView.getListener()== null){
					wishesView.setListener(this);
				}
				break;
			}
		}
	}

	@Override
	public void onServerError(int requesType, int errorCode)
	{
		super.onServerError(requesType, errorCode);
		AppUtils.setRefreshing(swipeRefreshLayout, false);

		switch (requesType) {
			case 1600: {
				pageCallbacks.showGenericError();
				break;
			}
		}
	}

	@Override
	public void onRequestFailed(int errorCode) {
		// Hides loading and stops the pull-to-refresh spinner for any failed request.
		pageCallbacks.hideLoading();
		AppUtils.setRefreshing(swipeRefreshLayout, false);
	}

	protected void readArguments(Bundle args)
	{
		if(args != null) {
			// When a key is missing, the field keeps its current value, which starts as false.
			if (args.containsKey("extra_param_1")) {
				showAll = args.getBoolean("extra_param_1", false);
			}
			if (args.containsKey("extra_param_2")) {
				compactView = args.getBoolean("extra_param_2", false);
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These are the same keys newInstance uses, so readArguments can read them back either
		// way.
		outState.putBoolean("extra_param_1", showAll);
		outState.putBoolean("extra_param_2", compactView);

	}

	public static WishListFragment newInstance(boolean showAll, boolean compactView)
	{
		Bundle args= new Bundle();
		// For example, newInstance(true, false) stores true and false, and readArguments then sets
		// showAll to true and compactView to false.
		args.putBoolean("extra_param_1", showAll);
		args.putBoolean("extra_param_2", compactView);
		WishListFragment fragment= new WishListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	protected void initViews(View inflatedView)
	{
		listView = (ListView)inflatedView.findViewById(R.id.base_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// This sets the listener again for the same reason before selection is reported to
				// the host.
				if(wishesView.getListener() == null){
					wishesView.setListener(WishListFragment.this);
				}
				// Pull-to-refresh stays off after a tap; only an empty response turns it back on.
				swipeRefreshLayout.setEnabled(false);
				// The position indexes wishes directly, because the rows come from this same list.
				selectedElement = wishes.get(position);
				selectedElement.setSelected(!selectedElement.isSelected());
				// Clearing every other row keeps at most one selected. For example, with row 1
				// selected, tapping row 2 selects 2 and clears 1; tapping row 2 again leaves no
				// row selected.
				for (int i = 0; i < wishes.size(); i++) {
					if (i != position) {
						wishes.get(i).setSelected(false);
					}
				}
				adapter.notifyDataSetChanged();
				// The host is told the new state, which is false when the tap deselected the
				// row.
				wishesView.setSelected(selectedElement.isSelected());
			}
		});
		swipeRefreshLayout = AppUtils.setupSwipeRefresh(inflatedView, new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				AppUtils.setRefreshing(swipeRefreshLayout, true);
				// A manual refresh requests with the showAll value the fragment was created with.
				wishesView.loadElements(WishesActivity.ListType.ELEMENTS, showAll);
			}
		});
		noResultView = inflatedView.findViewById(R.id.no_result);
	}

	private void showWishes(JSONArray response) {
		// a response flagged in advance is ignored once
		if (skipNextResponse) {
			skipNextResponse = false;
			return;
		}
		// A null or empty response changes nothing, not even the title.
		if ((response != null) && (response.length() != 0)) {
			JSONArray items = response.optJSONObject(0).optJSONArray("items");
			if (items != null && items.length() > 0) {
				noResultView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Rebuilding from scratch drops the old elements and their selection flags.
				if (wishes == null) {
					wishes = new ArrayList<>();
				} else {
					wishes.clear();
				}
				for (int i = 0; i < items.length(); i++) {
					WishListElement weg = new WishListElement().
							deserializeToClass(items.optJSONObject(i));
					wishes.add(weg);
				}
				// When the host holds a valid added string, onMessage applies it and redraws;
				// otherwise only a redraw happens.
				String addedString = wishesView.getAddedString();
				if (AppUtils.isStringValid(addedString)) {
					onMessage(addedString);
				} else {
					adapter.notifyDataSetChanged();
				}
			} else {
				// An empty items array shows the no-result view and turns pull-to-refresh back on.
				noResultView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				swipeRefreshLayout.setEnabled(true);
			}
			// The title and subtitle are taken from the first object, whether or not it had items.
			wishesView.setTitle(response.optJSONObject(0).optString("title"));
			wishesView.setSubTitle(response.optJSONObject(0).optString("subTitle"));
		}
	}

	@Override
	public void onClick(View view)
	{
		// There are no cases, so a click does nothing here.
		switch(view.getId()) {

		}
	}

	@Override
	public void onNext() {
		// This may pass null when no row was tapped, or an element whose last tap deselected it.
		wishesView.setSelectedElement(selectedElement);
		wishesView.confirmSelection();
	}
}
