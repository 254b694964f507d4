package rs.fensaria.highlanders_app.utility.image;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import rs.fensaria.highlanders_app.utility.AppUtils;

/**
 * Drives a search box: every change of its text field goes to the listener, and a tap on the box
 * puts the cursor into the field.
 */
public class SearchHelper implements TextWatcher {

    public interface SearchTextListener {
        void onSearchTextChanged(String text);
    }

    private final SearchTextListener listener;

    public SearchHelper(SearchTextListener listener) {
        this.listener = listener;
    }

    public void configureViews(View searchBox, final EditText searchField) {
        // Removing first keeps a repeated call on the same field from registering this watcher
        // twice, which would report each change twice.
        searchField.removeTextChangedListener(this);
        searchField.addTextChangedListener(this);
        // Tapping anywhere on the box, not only on the field, moves focus into the field and opens
        // the keyboard.
        searchBox.setOnClickListener(v -> {
            searchField.requestFocus();
            AppUtils.showKeyboard(searchField);
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // This runs on every edit, including text set from code and clearing to "", so the
        // listener has to handle an empty query.
        listener.onSearchTextChanged(s.toString());
    }
}
