/*
 * Lets the user pick any number of languages from a list fetched from the server and hands the
 * chosen ones back to the caller. The starting selection comes from the "extra_param_1" string
 * list in the launching intent. Each resume sends a languages request over the socket, and the
 * reply in onServerResponse rebuilds the shared languages list, marking entries already in
 * selectedLanguages. Row taps toggle membership in selectedLanguages and mirror it onto the item,
 * and the back arrow returns the list under the same extra key. Failures and empty replies swap
 * the list for the no-result view.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.base.HLApp;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;
import rs.fensaria.highlanders_app.utility.realm.RealmUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageListener;
import rs.fensaria.highlanders_app.websocket_connection.ServerMessageReceiver;
import rs.fensaria.highlanders_app.websocket_connection.ServerResponseListener;
import rs.fensaria.highlanders_app.websocket_connection.SocketManager;

import us.highlanders.app.R;

public class SelectLanguageActivity extends BaseActivity implements ServerMessageListener, ServerResponseListener {

    private TextView titleText;
    private ImageView profilePicture;

    private ListView languageListView;
    private View noResultView;

    private ArrayAdapter<LanguageItem> adapter;
    /**
     * Backing list shared by the adapter and the tap handler, so ListView positions index straight
     * into it. It is refilled in place rather than replaced, so the adapter keeps seeing the same
     * object.
     */
    private List<LanguageItem> languages = new ArrayList<>();

    /**
     * Plain language strings, not items. This list is what goes back to the caller and what
     * decides each item's selected flag when the server list arrives.
     */
    private ArrayList<String> selectedLanguages = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_languages);
        setRootContent(R.id.root_content);

        readIntentExtras();

        Toolbar toolbar = findViewById(R.id.toolbar);
        titleText = toolbar.findViewById(R.id.toolbar_title);
        profilePicture = toolbar.findViewById(R.id.profile_picture);

        toolbar.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty selection sends back no data, so the caller receives the default
                // cancelled result instead of an empty list.
                if (selectedLanguages != null && !selectedLanguages.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("extra_param_1", selectedLanguages);
                    setResult(RESULT_OK, intent);
                }
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.slide_out_right);
            }
        });

        languageListView = findViewById(R.id.language_list_view);
        languageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LanguageItem item = languages.get(position);
                String language = item.language;
                // Tapping "French" once adds it and tapping again removes it; the item's flag is
                // then set from the list so the two stay in step.
                if (selectedLanguages.contains(language)) {
                    selectedLanguages.remove(language);
                } else {
                    selectedLanguages.add(language);
                }
                item.setSelected(selectedLanguages.contains(language));
                adapter.notifyDataSetChanged();
            }
        });

        // Created before any data arrives; it wraps the same list object that the server reply
        // later fills.
        adapter = new LanguageAdapter(this, languages);
        noResultView = findViewById(R.id.no_result);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this, "LanguagesSelection");
        // The request is sent on every resume, so returning to the screen reloads the list; the
        // reply arrives later through onServerResponse.
        loadLanguages();
        languageListView.setAdapter(adapter);

        // Falls back to reading the user from Realm when the base activity has none, only to show
        // the toolbar avatar.
        if (currentUser == null) {
            realm = RealmUtils.checkRealm(realm);
            currentUser = RealmUtils.readUser(realm, currentUser);
        }

        if (currentUser != null) {
            ImageLoader.loadAvatar(this, currentUser.getUserAvatarURL(), profilePicture);
        }
        titleText.setText(R.string.title_activity_select_languages);
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_param_1")) {
                // Replaces the empty default list, so languages passed in start out selected.
                selectedLanguages = intent.getStringArrayListExtra("extra_param_1");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerMessageReceiver();
    }

    /**
     * Reuses one receiver across restarts and points it at this activity so server messages reach
     * these callbacks.
     */
    protected void registerMessageReceiver() {
        if (serverMessageReceiver == null) {
            serverMessageReceiver = new ServerMessageReceiver();
        }
        serverMessageReceiver.setListener(this);
    }

    @Override
    public void onServerResponse(int requestCode, JSONArray serverResponse) {
        super.onServerResponse(requestCode, serverResponse);

        // response to the languages request
        if (requestCode == 1510) {
            // A missing reply or a missing first object is handled the same way as a failed
            // request.
            if (serverResponse == null || serverResponse.optJSONObject(0) == null) {
                onServerError(requestCode, 0);
                return;
            }

            // Only the "languages" array of the first object is read. For example,
            // ["English","French"] with "English" already selected yields two rows, the first one
            // checked.
            JSONArray jsonLanguages = serverResponse.optJSONObject(0).optJSONArray("languages");
            if (jsonLanguages != null && jsonLanguages.length() > 0) {
                languageListView.setVisibility(View.VISIBLE);
                noResultView.setVisibility(View.GONE);
                // Cleared only after the reply is known to hold data, so a failed reload leaves
                // the previous rows in the list.
                languages.clear();
                for (int i = 0; i < jsonLanguages.length(); i++) {
                    LanguageItem languageItem = new LanguageItem(jsonLanguages.optString(i));
                    languageItem.setSelected(selectedLanguages.contains(languageItem.language));
                    languages.add(languageItem);
                }
                adapter.notifyDataSetChanged();
            } else {
                onServerError(requestCode, 0);
            }
        }
    }

    @Override
    public void onRequestFailed(int requestCode) {
        // Transport failures share the same no-result display as server errors.
        onServerError(requestCode, 0);
    }

    @Override
    public void onServerError(int requestCode, int errorCode) {
        super.onServerError(requestCode, errorCode);

        languageListView.setVisibility(View.GONE);
        noResultView.setVisibility(View.VISIBLE);
    }

    /**
     * If building the request throws, params is set to null and the send is still attempted with
     * it.
     */
    private void loadLanguages() {
        Object[] params;

        try {
            params = MessageBuilder.buildGetLanguagesRequest();
        } catch (JSONException e) {
            e.printStackTrace();
            params = null;
        }
        SocketManager.getInstance(((HLApp) getApplication())).sendMessage(this,
                this, params);
    }


    /**
     * One row of the list: the language text plus whether it is currently selected.
     */
    private class LanguageItem {

        private final String language;
        private boolean selected;

        public LanguageItem(String language) {
            this.language = language;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof String) {
                return AppUtils.areStringsValid(new String[]{language, (String) object}) && language.equals(object);
            }
            return super.equals(object);
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private class LanguageAdapter extends ArrayAdapter<LanguageItem> {

        /**
         * The same list reference handed to the ArrayAdapter, read directly for the count and for
         * each row.
         */
        List<LanguageItem> items;

        public LanguageAdapter(Context context, List<LanguageItem> objects) {
            super(context, R.layout.item_profile_language, objects);
            items = objects;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        private class ViewHolder {
            TextView label;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row layout's root is used as the label itself, so it is cast to TextView. The
            // holder keeps that reference on the recycled view's tag.
            LanguageItem languageItem = items.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_language, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = (TextView) convertView;
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            // Checked state is written into the ListView on every bind, so a recycled row shows
            // the item now at that position rather than the one it last showed.
            if (parent instanceof ListView) {
                ListView listView = (ListView) parent;
                if (languageItem != null) {
                    listView.setItemChecked(position, languageItem.isSelected());
                    viewHolder.label.setText(languageItem.language);
                }
            }

            return convertView;
        }
    }
}
