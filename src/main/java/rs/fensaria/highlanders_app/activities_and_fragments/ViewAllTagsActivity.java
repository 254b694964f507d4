/*
 * Lists tags passed in by the launching intent and, in select mode, opens the profile behind a
 * tapped tag. The tags arrive as a parcelable list under "extra_param_1" and fill the list the
 * TagAdapter wraps. "extra_param_2" turns on select mode, the only case in which onSelected
 * navigates. Tapping the tag that stands for the current identity goes to the home screen instead
 * of a profile.
 */
package rs.fensaria.highlanders_app.activities_and_fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.adapters.ShareCallback;
import app.adapters.TagAdapter;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.HomeActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileActivity;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.models.Tag;
import rs.fensaria.highlanders_app.utility.AnalyticsTracker;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

public class ViewAllTagsActivity extends BaseActivity implements View.OnClickListener, ShareCallback {
    private RecyclerView tagsList;
    private TextView titleText;

    private boolean selectMode = false;

    private LinearLayoutManager layoutManager;
    private TagAdapter tagAdapter;

    /**
     * Shared with the adapter and filled from the intent in readIntentExtras.
     */
    private List<Object> tags = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_tags);
        View view = findViewById(R.id.root_content);
        setRootContent(R.id.root_content);

        readIntentExtras();

        // The layout carries a swipe-refresh view, but this screen has nothing to refresh, so it
        // is disabled.
        AppUtils.setupSwipeRefresh(view, null).setEnabled(false);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        tagAdapter = new TagAdapter(tags, this, true, false);

        tagsList = findViewById(R.id.base_list);
        // Must run in onCreate because it sets titleText, which onResume uses.
        setupToolbar(null, null, false);
    }

    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_param_1")) {
                // The raw list type lets the parcelable items go into the Object list without a
                // cast.
                List externalTags = intent.getParcelableArrayListExtra("extra_param_1");
                if (externalTags != null && !externalTags.isEmpty()) {
                    tags.addAll(externalTags);
                }
            }
            if (intent.hasExtra("extra_param_2")) {
                selectMode = intent.getBooleanExtra("extra_param_2", false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(this, "ViewAllTags");
        titleText.setText(R.string.title_activity_all_tags);

        // The layout manager and adapter are reattached on every resume.
        tagsList.setLayoutManager(layoutManager);
        tagsList.setAdapter(tagAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void setupToolbar(@Nullable Toolbar toolbar, @Nullable String title, boolean addActionButton) {
        ViewGroup mToolbar = findViewById(R.id.toolbar);
        titleText = mToolbar.findViewById(R.id.toolbar_title);
        mToolbar.findViewById(R.id.back_arrow).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_arrow:
                finish();
                break;
        }
    }

    @Override
    public void onSelected(Object object) {
        String id = null;
        ProfileNavigation.RelationType rt = null;
        // Interest tags open the profile as an unclaimed interest and any other tag as a
        // non-friend. Objects that are not Tags leave id null, so nothing happens.
        if (object instanceof Tag) {
            Tag tag = (Tag) object;
            id = tag.getId();
            if (tag.isInterest())
                rt = ProfileNavigation.RelationType.INTEREST_NOT_CLAIMED;
            else
                rt = ProfileNavigation.RelationType.NOT_FRIEND;
        }
        if (selectMode && AppUtils.isStringValid(id) && rt != null) {
            // Which id is matched depends on identity: acting as an interest compares getId,
            // otherwise getUserId. A match returns to the home screen with 2 in "extra_param_1"
            // and closes this screen.
            if ((currentUser.isActingAsInterest() && id.equals(currentUser.getId())) ||
                    (!currentUser.isActingAsInterest() && id.equals(currentUser.getUserId()))) {
                final Intent intent = new Intent(ViewAllTagsActivity.this, HomeActivity.class);
                intent.putExtra("extra_param_1", 2);
                ViewAllTagsActivity.this.startActivity(intent);
                ViewAllTagsActivity.this.finish();
            } else {
                ProfileActivity.startWithRelation(this,
                        rt, id, 1);
            }
        }
    }

    @Override
    public void onSelectedWithView(Object object, View v) {

    }
}
