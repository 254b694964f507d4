/*
 * Shows the wish elements from a 1600 server response as a list in which at most one row can be
 * selected, and reports that choice to the wishes view. onActivityCreated builds the adapter over
 * the elements list and the words map, and registers this fragment with the wishes view so the
 * activity can call onNext. Because the adapter holds those same objects, populateList clears and
 * refills them in place and then notifies the adapter. onResume binds the adapter to the list view
 * after asking the wishes view to load its elements. onNext passes the stored element, and any
 * stored words, to the wishes view and confirms the step.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapters.WishListFilterAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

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
 * Lets the user toggle one wish element in a list; onNext hands that element and its stored
 * words to the wishes view.
 */
public class WishFilterFragment extends BaseFragment implements View.OnClickListener,
        ServerMessageListener,
        ServerResponseListener,
        WishesActivity.OnWishesEventListener {

    public static final String CANONICAL_NAME = WishFilterFragment.class.getCanonicalName();

    /**
     * Shared with the adapter by reference; replacing the list instead of refilling it would leave
     * the adapter showing old rows.
     */
    private List<WishListElement> elements = new ArrayList<>();
    /**
     * Maps each listed element to the words onNext sends as "containsWords"; filled alongside
     * elements in populateList.
     */
    private Map<WishListElement, List<String>> wordsByElement = new HashMap<>();

    private View rootView;
    private ListView listView;
    private View emptyView;

    private WishListFilterAdapter adapter;

    /**
     * Holds the last tapped element, even if that tap turned its selection off.
     */
    private WishListElement selectedElement;

    public static WishFilterFragment newInstance() {

        Bundle args = new Bundle();
        WishFilterFragment fragment = new WishFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onNext() {
        wishesView.setSelectedElement(selectedElement);
        // Confirms only when the selected element has an entry in the map, so a step with no
        // tapped element does not advance.
        if (wishesView != null && wishesView.getSelectedElement() != null
                && wordsByElement.containsKey(wishesView.getSelectedElement())) {
            ArrayList<String> words = new ArrayList<>(wordsByElement.get(wishesView.getSelectedElement()));
            if (!words.isEmpty()) {
                Bundle b = new Bundle();
                b.putStringArrayList("containsWords", words);
                wishesView.addStepData(b);
            }

            wishesView.confirmSelection();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's back-press listener so it no longer points at this fragment once
        // it is destroyed.
        if (getActivity() instanceof WishesActivity) {
            ((WishesActivity) getActivity()).setBackPressListener((BackPressListener) null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.hideKeyboard(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getContext(), "WishFilter");
        // The rows themselves come from populateList when a 1600 response arrives.
        wishesView.loadElements(WishesActivity.ListType.ELEMENTS, false);
        wishesView.refreshViews();
        // The adapter exists by now because onActivityCreated runs before onResume.
        bindAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerServerReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void registerServerReceiver() {

        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        // Server responses go straight to this fragment; unlike the post-creation step, no local
        // broadcast receiver is registered.
        serverMessageReceiver.setListener(this);
    }

    protected void restoreState(Bundle state) {
    }

    protected void bindAdapter() {

        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

        v.getId();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without an activity no adapter is built, and bindAdapter then sets a null adapter.
        if (getActivity() != null)
            adapter = new WishListFilterAdapter(getActivity(), elements, wordsByElement);

        // Registers this fragment so the activity can call onNext.
        wishesView.setListener(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestFailed(int request) {
        // Any failed request shows the generic error, whatever its code.
        pageCallbacks.showGenericError();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        restoreState(savedInstanceState != null ? savedInstanceState : getArguments());

        rootView = inflater.inflate(R.layout.fragment_wishes_base_list, container, false);
        initViews(rootView);

        return rootView;
    }

    protected void initViews(View rootView) {

        listView = (ListView) rootView.findViewById(R.id.base_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the elements list directly, which matches the adapter's
                // order.
                selectedElement = elements.get(position);
                // Tapping a row that is already selected deselects it; for example, tapping row 2
                // twice leaves nothing selected but keeps selectedElement on row 2.
                selectedElement.setSelected(!selectedElement.isSelected());
                // Every other row is cleared, so at most one element is selected.
                for (WishListElement element : elements)
                    if (element != selectedElement) element.setSelected(false);
                adapter.notifyDataSetChanged();
                // Tells the wishes view whether any row is selected after this tap.
                wishesView.setSelected(selectedElement.isSelected());
            }
        });

        emptyView = rootView.findViewById(R.id.no_result);
    }

    private void populateList(JSONArray elements) {

        // A null or empty response leaves the list, the title and the subtitle unchanged.
        if (elements == null || elements.length() == 0) return;

        JSONArray feed = elements.optJSONObject(0).optJSONArray("items");

        // With no items the empty view replaces the list, but the title and subtitle are still
        // updated below.
        if (feed == null || feed.length() <= 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            // The existing instances are reused so that the adapter built in onActivityCreated
            // sees the new rows.
            if (this.elements == null) this.elements = new ArrayList<>();
            else this.elements.clear();

            if (wordsByElement == null) wordsByElement = new HashMap<>();
            else wordsByElement.clear();

            WishListElement element;
            for (int i = 0; i < feed.length(); i++) {

                JSONObject obj = feed.optJSONObject(i);
                element = new WishListElement().deserializeToClass(obj);
                this.elements.add(element);
                // Each element starts with an empty word list, so onNext confirms without
                // passing any words.
                wordsByElement.put(element, new ArrayList<>());
            }
            // One notify after the loop redraws the list once instead of once per item.
            adapter.notifyDataSetChanged();
        }

        // Title and subtitle come from the first response object, the same one that holds the
        // items.
        wishesView.setTitle(elements.optJSONObject(0).optString("title"));
        wishesView.setSubTitle(elements.optJSONObject(0).optString("subTitle"));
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

        if (getActivity() != null && !(getActivity() instanceof BaseActivity)) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (AppUtils.isContextValid(getActivity()) && getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();
        }
    }

    @Override
    public void onServerResponse(int request, JSONArray response) {
        super.onServerResponse(request, response);

        // Only request 1600 fills the list; other codes reach the superclass only.
        if (request == 1600)
            populateList(response);
    }

    @Override
    public void onServerError(int request, int err) {
        super.onServerError(request, err);

        // The generic error is shown only for request 1600.
        if (request == 1600)
            pageCallbacks.showGenericError();
    }

}
