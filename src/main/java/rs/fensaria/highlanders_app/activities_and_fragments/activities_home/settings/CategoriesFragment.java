/*
 * Lists the category names passed in, one row each, with no tap handling, and sets the toolbar
 * title on every resume.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.adapters.TextOptionsAdapter;

import us.highlanders.app.R;

/**
 * The interest categories selected.
 */
public class CategoriesFragment extends SettingsPageFragment {

    public static final String TAG = CategoriesFragment.class.getCanonicalName();

    public static CategoriesFragment newInstance(boolean save, ArrayList<String> categories) {
        Bundle args = new Bundle();
        args.putBoolean("extra_param_1", save);
        args.putStringArrayList("extra_param_2", categories);

        CategoriesFragment fragment = new CategoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments or a null list both give an empty list, so toArray has something to
        // work on and the page shows no rows.
        ArrayList<String> categories = getArguments() != null ?
                getArguments().getStringArrayList("extra_param_2") : null;
        if (categories == null)
            categories = new ArrayList<>();

        // The null listener passed to newListView leaves taps on rows unhandled.
        return newListView(container, new TextOptionsAdapter(getActivity(), R.layout.item_settings_entry,
                categories.toArray(new CharSequence[0]), null), null);
    }

    @Override
    public void onResume() {
        super.onResume();

        settingsCallback.setToolbarTitle(R.string.settings_categories);
    }
}
