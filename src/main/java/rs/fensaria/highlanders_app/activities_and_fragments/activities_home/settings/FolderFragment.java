/*
 * Lists the names of the current user's post folders or circles, as chosen by the FolderType
 * argument, and fetches them again from the server on every resume. onStart calls listenToServer,
 * onResume sends a diary-lists or an inner-circle request, and onServerResponse rebuilds the names
 * list from the reply that matches the page type. Errors for either request show a generic alert.
 * Taps on a row's edit button come back through ShareCallback and open the folder's diary or the
 * profile community.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.adapters.CircleNameAdapter;
import app.adapters.ShareCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.models.HLCircle;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * The names of the user's folders (lists of posts) or circles, as the server has them. A folder
 * opens as the diary of its posts, a circle with its members in the profile.
 */
public class FolderFragment extends SettingsPageFragment implements ShareCallback {

    public static final String TAG = FolderFragment.class.getCanonicalName();

    public enum FolderType {
        FOLDERS,
        CIRCLES
    }

    /**
     * Set from the arguments in onCreateView; it decides the title, the request sent, the reply
     * accepted and what a tap opens.
     */
    private FolderType folderType;

    /**
     * The adapter keeps this list, so it is cleared and refilled in place.
     */
    private final List<CharSequence> names = new ArrayList<>();
    private CircleNameAdapter adapter;

    public static FolderFragment newInstance(FolderType folderType) {
        Bundle args = new Bundle();
        args.putSerializable("extra_param_1", folderType);

        FolderFragment fragment = new FolderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called in onStart, which runs before onResume sends the request below.
        listenToServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null)
            folderType = (FolderType) getArguments().getSerializable("extra_param_1");

        // The adapter also gets folderType and this as its ShareCallback, so button taps on a row
        // come back to onSelectedWithView.
        adapter = new CircleNameAdapter(getActivity(), R.layout.item_settings_circle_name, names, folderType, this);

        return newListView(container, adapter, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(folderType == FolderType.CIRCLES ?
                R.string.settings_circles : R.string.settings_folders);

        Object[] message = null;
        try {
            // CIRCLES sends the same no-name inner-circle request as the profile circle page; any
            // other value, null included, asks for the diary lists.
            message = folderType == FolderType.CIRCLES ?
                    MessageBuilder.getInnerCircle(currentUser.getId(), null, 1) :
                    MessageBuilder.getDiaryLists(currentUser.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequest(message);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        // A reply is used only when its action code matches the page type: 1303 for folders, 1200
        // for circles; any other pairing is ignored.
        if (actionCode == 1303 && folderType == FolderType.FOLDERS) {
            // the lists of posts
            names.clear();
            // Folder reply: a flat array of list objects, each reduced to its name; non-object
            // entries are skipped.
            for (int i = 0; i < response.length(); i++) {
                if (response.optJSONObject(i) != null)
                    names.add(new PostList().deserializeToClass(response.optJSONObject(i)).getName());
            }
            adapter.notifyDataSetChanged();
        } else if (actionCode == 1200 && folderType == FolderType.CIRCLES) {
            // [ { "lists": [ circles ] } ]
            JSONObject data = response.optJSONObject(0);
            // A missing first object or "lists" array clears the names, leaving an empty list.
            JSONArray circles = data != null ? data.optJSONArray("lists") : null;
            names.clear();
            for (int i = 0; circles != null && i < circles.length(); i++) {
                if (circles.optJSONObject(i) != null)
                    names.add(new HLCircle().deserializeToClass(circles.optJSONObject(i)).getName());
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServerError(int actionCode, int errorCode) {
        super.onServerError(actionCode, errorCode);

        // Errors from other actions get only the base class handling.
        if (actionCode == 1200 || actionCode == 1303)
            pageCallbacks.showAlert(R.string.error_generic_list);
    }

    @Override
    public void onSelected(Object item) {}

    @Override
    public void onSelectedWithView(Object item, View itemView) {
        // Only the edit button acts; other taps on the row, like plain onSelected, do nothing.
        if (itemView.getId() != R.id.btn_edit)
            return;

        // A folder opens by its name as shown; a circle opens the current user's profile through
        // startWithCommunity with the last argument false.
        if (folderType == FolderType.FOLDERS)
            settingsCallback.openFolderDiary(item.toString());
        else
            ProfileActivity.startWithCommunity(getContext(), currentUser.getId(),
                    currentUser.getCompleteName(), currentUser.getAvatarURL(), false);
    }
}
