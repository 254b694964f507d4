/*
 * Lists the user's identities from the Realm-backed currentUser and keeps them in step with the
 * server. onResume shows the stored identities at once, then requests them. A reply with action
 * code 1420 is written into currentUser inside a Realm transaction, and the list is rebuilt from
 * it. The listener is attached in onStart so the reply to that request reaches this page.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import app.adapters.SettingsItemsAdapter;

import io.realm.Realm;
import io.realm.RealmObject;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * The identity assignment entry of the main settings list: the identities of the user, as the
 * server has them; each opens its own settings.
 */
public class IdentityAssignmentFragment extends SettingsPageFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = IdentityAssignmentFragment.class.getCanonicalName();

    /**
     * Typed as Object for the adapter, but every row is cast to HLIdentity on click, so only
     * identities may be put in it.
     */
    private final List<Object> identities = new ArrayList<>();
    private ArrayAdapter<Object> adapter;

    public static IdentityAssignmentFragment newInstance() {
        IdentityAssignmentFragment fragment = new IdentityAssignmentFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        listenToServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new SettingsItemsAdapter(getActivity(), R.layout.item_settings_entry, identities, null);

        return newListView(container, adapter, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_identity_assignment);
        // Filling the list from the stored identities before the request gives rows to show while
        // the reply is pending.
        refreshIdentities();

        Object[] message = null;
        try {
            message = MessageBuilder.getIdentities(currentUser.getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(message);
    }

    @Override
    public void onServerResponse(int actionCode, final JSONArray response) {
        super.onServerResponse(actionCode, response);

        if (actionCode == 1420) {
            // currentUser is a Realm object, so changing it needs a write transaction; the rows
            // are refreshed only after the transaction has run.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    currentUser.setIdentities(response);
                }
            });
            refreshIdentities();
        }
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        if (actionCode == 1420)
            pageCallbacks.showAlert(R.string.error_generic_list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HLIdentity identity = (HLIdentity) parent.getItemAtPosition(position);
        // A managed object is detached with copyFromRealm, so the next page gets a plain copy that
        // is not tied to this page's Realm instance.
        settingsCallback.openIdentitySettings(RealmObject.isManaged(identity) ? realm.copyFromRealm(identity) : identity);
    }

    /**
     * Copies the identities into the adapter's own list instead of handing over
     * currentUser.getIdentities() itself, so the adapter keeps the same list object.
     */
    private void refreshIdentities() {
        identities.clear();
        identities.addAll(currentUser.getIdentities());
        adapter.notifyDataSetChanged();
    }
}
