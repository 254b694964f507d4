/*
 * Shows one list page in one of two modes, chosen from the arguments: the user's circles fetched
 * from the server, or, when fromDiary is set, the phone's contacts read from the contacts provider
 * so an invite text can be shared with one of them. onCreateView picks the adapter and its backing
 * list for the mode. onResume and pull-to-refresh both go through loadContent, which either reads
 * contacts (asking for READ_CONTACTS first if needed) or sends a circle request whose reply
 * arrives in onServerResponse. Both paths clear and refill their list, notify the adapter and show
 * the empty view when nothing came back.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.CircleAdapter;
import app.adapters.ProfileContactAdapter;
import rs.fensaria.highlanders_app.models.HLCircle;
import rs.fensaria.highlanders_app.models.ProfileContactToSend;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.websocket_connection.MessageBuilder;

import us.highlanders.app.R;

/**
 * The circles of the user, each with its first members; or, opened from the wishes (fromDiary),
 * the contacts of the phone to invite to the app.
 */
public class ProfileInnerCircleFragment extends ListPageFragment implements CircleAdapter.CircleListener,
        ContactInviter {

    public static final String TAG = ProfileInnerCircleFragment.class.getCanonicalName();

    private String userId;
    private String name;
    private String avatarURL;
    private boolean fromDiary;

    /**
     * The adapter keeps a reference to the list it was built with, so both lists are final and are
     * cleared and refilled in place, never reassigned.
     */
    private final List<HLCircle> circles = new ArrayList<>();
    private final List<ProfileContactToSend> contacts = new ArrayList<>();
    /**
     * Raw type because it holds either a ProfileContactAdapter or a CircleAdapter; only
     * notifyDataSetChanged is called on it.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Values travel in the arguments Bundle so they survive the fragment being recreated;
     * onCreateView reads them back under the same keys.
     */
    public static ProfileInnerCircleFragment newInstance(String userId, String name, String avatarURL, boolean fromDiary) {
        Bundle args = new Bundle();
        args.putString("extra_param_1", userId);
        args.putString("extra_param_2", name);
        args.putString("extra_param_3", avatarURL);
        args.putBoolean("extra_param_4", fromDiary);

        ProfileInnerCircleFragment fragment = new ProfileInnerCircleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileInnerCircleFragment() {
        // Action code handed to the base page; onServerResponse drops every reply whose code
        // differs.
        super(1200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments, fromDiary stays false and circle mode is used with a null userId.
        if (args != null) {
            userId = args.getString("extra_param_1");
            name = args.getString("extra_param_2");
            avatarURL = args.getString("extra_param_3");
            fromDiary = args.getBoolean("extra_param_4");
        }

        // The mode also picks the title and the empty-state text: action_invite and
        // no_search_result with fromDiary, otherwise profile_inner_circle and no_people_in_ic.
        adapter = fromDiary ? new ProfileContactAdapter(contacts, this) : new CircleAdapter(circles, this);
        return inflateListPage(inflater, container, getText(fromDiary ? R.string.action_invite : R.string.profile_inner_circle),
                avatarURL, fromDiary ? R.string.no_search_result : R.string.no_people_in_ic, adapter,
                new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false),
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadContent();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made while the page was hidden show up on return.
        loadContent();
    }

    private void loadContent() {
        // In contacts mode the server is not asked: contacts load at once if READ_CONTACTS is
        // held, otherwise the system dialog opens and onRequestPermissionsResult carries on.
        if (fromDiary) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                loadContacts();
            else
                requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
            // Returning here keeps the circle request below from being sent in contacts mode.
            return;
        }

        // The spinner is switched off again in onServerResponse when the 1200 reply arrives.
        AppUtils.setRefreshing(swipeRefresh, true);

        Object[] message = null;
        try {
            // no circle name: all the circles
            message = MessageBuilder.getInnerCircle(userId, null, 1);
        } catch (JSONException e) {
            // On failure only the stack trace is printed and message stays null when passed to
            // sendRequest.
            e.printStackTrace();
        }

        sendRequest(message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as when the dialog is interrupted, counts as a denial and
        // shows the empty view without loading.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadContacts();
        else
            noResultView.setVisibility(View.VISIBLE);
    }

    private void loadContacts() {
        // Cleared first so a reload replaces the list instead of appending to it.
        contacts.clear();

        // Only the display name and thumbnail URI are asked for, sorted by display name, so column
        // 0 is the name and column 1 the photo URI, which may be null for contacts without a
        // photo.
        Cursor cursor = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI },
                null, null, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
        // A null cursor leaves the list empty, so the empty view is shown.
        if (cursor != null) {
            while (cursor.moveToNext())
                contacts.add(new ProfileContactToSend(cursor.getString(0), cursor.getString(1)));
            cursor.close();
        }

        // Switches off a spinner started by pull-to-refresh; this path never switches it on
        // itself.
        AppUtils.setRefreshing(swipeRefresh, false);
        adapter.notifyDataSetChanged();
        noResultView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onServerResponse(int actionCode, JSONArray response) {
        super.onServerResponse(actionCode, response);

        // The fromDiary check keeps a circle reply from filling circles while the page shows a
        // ProfileContactAdapter.
        if (actionCode != 1200 || fromDiary)
            return;

        AppUtils.setRefreshing(swipeRefresh, false);

        circles.clear();
        // Expected shape is an array whose first object holds a "lists" array of circles; a null
        // response, a missing first object or a missing "lists" leaves circles empty. Non-object
        // entries are skipped.
        JSONObject json = response != null ? response.optJSONObject(0) : null;
        JSONArray lists = json != null ? json.optJSONArray("lists") : null;
        for (int i = 0; lists != null && i < lists.length(); i++) {
            JSONObject circle = lists.optJSONObject(i);
            if (circle != null)
                circles.add(new HLCircle().deserializeToClass(circle));
        }
        adapter.notifyDataSetChanged();

        noResultView.setVisibility(circles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMemberClick(ProfileNavigation.RelationType relType, String userId) {
        actionHandler.openRelation(relType, userId);
    }

    /**
     * All the members of the circle (circles are told apart by their names).
     */
    @Override
    public void onViewMore(String circleName) {
        // The circle name fills both of the first two arguments; name and avatarURL are the values
        // this page was created with.
        actionHandler.openProfileList(circleName, circleName, name, avatarURL);
    }

    @Override
    public void showInviteMenu(View anchor, ProfileContactToSend contact) {
        // Builds a plain-text ACTION_SEND intent with profile_invite_message formatted with the
        // contact's name, wrapped in a chooser so the user picks the app that sends it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.profile_invite_message, contact.getName()));
        startActivity(Intent.createChooser(intent, getString(R.string.action_invite)));
    }
}
