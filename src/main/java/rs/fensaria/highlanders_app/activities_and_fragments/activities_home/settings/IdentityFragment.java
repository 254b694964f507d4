/*
 * Redeem page for one identity. onCreateView reads the identity from the arguments and sets up the
 * amount field and a vertical marketplace list. onResume puts the title and the identity's avatar
 * in the toolbar and requests the identity's marketplaces, and a reply with action code 5000 fills
 * the list. Choosing a marketplace reads the typed amount and hands the identity, marketplace and
 * amount to the callback, or shows an alert when the amount is not positive. onPause gives the
 * toolbar back the user's avatar and hides the keyboard, undoing what onResume set.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.MarketPlaceAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.models.MarketPlace;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * Settings of an identity: redeeming its hearts. The user enters the amount of money and picks
 * one of the marketplaces the server offers for the identity; the redeem is confirmed on the next
 * page.
 */
public class IdentityFragment extends SettingsPageFragment implements ShareCallback {

    public static final String TAG = IdentityFragment.class.getCanonicalName();

    private HLIdentity identity;

    private EditText amountField;
    private RecyclerView placesList;
    private View noResultView;
    /**
     * Given to the adapter once and refilled in place, so the adapter sees the new rows.
     */
    private final List<MarketPlace> places = new ArrayList<>();
    private MarketPlaceAdapter adapter;

    public static IdentityFragment newInstance(HLIdentity identity) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", identity);

        IdentityFragment fragment = new IdentityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        listenToServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            identity = (HLIdentity) getArguments().getSerializable("extra_param_1");

        View root = inflater.inflate(R.layout.fragment_settings_identity, container, false);
        amountField = root.findViewById(R.id.edit_amount);
        noResultView = root.findViewById(R.id.no_result);
        placesList = root.findViewById(R.id.base_list);
        placesList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new MarketPlaceAdapter(places, this);
        placesList.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.section_redeem_title);
        settingsCallback.setToolbarImage(identity.getAvatarURL());

        Object[] message = null;
        try {
            message = MessageBuilder.getMarketPlaces(identity.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(message);
    }

    @Override
    public void onPause() {
        super.onPause();

        settingsCallback.setToolbarImage(currentUser.getUserAvatarURL());
        AppUtils.hideKeyboard(amountField);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        if (actionCode == 5000) {
            // The reply is a plain array of marketplace objects; entries that are not objects are
            // skipped.
            places.clear();
            for (int i = 0; i < response.length(); i++) {
                if (response.optJSONObject(i) != null)
                    places.add(new MarketPlace().deserializeToClass(response.optJSONObject(i)));
            }
            adapter.notifyDataSetChanged();
            // An empty reply, [], shows the no-result view in place of the list.
            noResultView.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        if (actionCode == 5000)
            pageCallbacks.showAlert(R.string.error_generic_list);
    }

    /**
     * Only the variant with a view acts; a plain selection does nothing.
     */
    @Override
    public void onSelected(Object item) {}

    @Override
    public void onSelectedWithView(Object item, View itemView) {
        // Starts at 0 so that a blank or non-numeric field falls through to the amount alert.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (NumberFormatException e) {
            // no amount entered
        }

        // For example, "12.5" gives 12.5 and goes to the callback with the chosen MarketPlace,
        // while "", "abc", "0" or "-3" give at most 0 and show error_redeem_amount.
        if (amount > 0)
            settingsCallback.updateMarketPlaceIdentity(identity, (MarketPlace) item, amount);
        else
            pageCallbacks.showAlert(R.string.error_redeem_amount);
    }
}
