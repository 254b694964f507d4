/*
 * Builds the ListView rows in which each wish-list element can have its own filter words. The
 * words are kept in a map keyed by element and shared with the caller. getView reuses rows through
 * a FilterItemHolder stored as the view tag, syncs the list's checked state with the element's
 * selection and rebinds the holder. Binding shows the stored words as removable chips under a
 * switch that shows or hides them. Typing a word and pressing Next adds a chip and appends the
 * word to the element's list in the map. Tapping the word input toggles the keyboard and a single
 * filter flag shared by the whole adapter.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rs.fensaria.highlanders_app.base.BaseActivity;
import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

/**
 * An {@link ArrayAdapter} extension to manage the layout for elements used to configure
 * filters of the base wish list.
 */
public class WishListFilterAdapter extends ArrayAdapter<WishListElement> {

    /**
     * The reference to the activity hosting this adapter.
     */
    private BaseActivity activityHost;

    /**
     * The {@link Map} containing associations between {@link WishListElement} objects and the
     * filter words used for each of them.
     */
    private Map<WishListElement, List<String>> filterMap;

    /**
     * Toggled by taps on the filter word input.
     */
    private boolean filterEnabled;

    /**
     * Constructor.
     *
     * @param context
     * @param elements
     */
    public WishListFilterAdapter(Context context, List<WishListElement> elements, Map<WishListElement, List<String>> filterMap) {

        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, elements);

        // The host is kept only when the context is a BaseActivity, and it is used only to check
        // validity and to show or hide the keyboard.
        if (context instanceof BaseActivity) {

            activityHost = (BaseActivity) context;
        }

        // The map is stored as given, so words added or removed in the rows change the caller's
        // map.
        this.filterMap = filterMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get the data item for this position
        WishListElement element = getItem(position);
        FilterItemHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_wish_base_list_filter, parent, false);

            holder = new FilterItemHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (FilterItemHolder) convertView.getTag();
        }

        // On every bind, the row's checked state in the ListView follows the element's selected
        // flag.
        if (parent instanceof ListView && element != null) {

            ((ListView) parent).setItemChecked(position, element.isSelected());
        }

        holder.bind(getContext(), element, filterMap);

        return convertView;
    }

    public boolean isFilterEnabled() {

        return filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {

        this.filterEnabled = filterEnabled;
    }


    /**
     * Holds the views of one row; rows are recycled, so bind resets each view and listener from
     * the element it receives.
     */
    class FilterItemHolder implements View.OnClickListener {

        private TextView actionText;
        private View childLayout;

        private SwitchCompat filterSwitch;

        LinearLayout wordsContainer, addButton;
        EditText wordInput;

        FilterItemHolder(View view) {

            actionText = (TextView) view.findViewById(R.id.action_text);
            childLayout = view.findViewById(R.id.child_layout);

            filterSwitch = (SwitchCompat) view.findViewById(R.id.filter_switch);

            wordsContainer = (LinearLayout) view.findViewById(R.id.filter_words_container);

            addButton = (LinearLayout) view.findViewById(R.id.add_filter_btn);

            wordInput = (EditText) view.findViewById(R.id.add_filter_word_et);

            // Only taps on the word input reach onClick; the switch, the add button and the chips
            // get their listeners in bind.
            wordInput.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.add_filter_word_et:

                    if (AppUtils.isContextValid(activityHost)) {

                        // The flag is shared by all rows, so a tap on the input in any row
                        // alternates between hiding and showing the keyboard.
                        if (isFilterEnabled()) {

                            AppUtils.hideKeyboard((Activity) activityHost);

                            setFilterEnabled(false);
                        } else {

                            AppUtils.showKeyboard(activityHost);

                            setFilterEnabled(true);
                        }
                    }

                    break;
            }
        }

        void bind(Context context, WishListElement element, Map<WishListElement, List<String>> map) {

            if (element != null) {

                actionText.setText(element.getName());

                // The child layout holding the switch and the words is shown only for selected
                // elements.
                childLayout.setVisibility(element.isSelected() ? View.VISIBLE : View.GONE);

                // This listener is set before setChecked below, so a check change made during
                // binding already uses this row's listener.
                filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        wordsContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

                // A row recycled from another element shows this element's stored words, with the
                // switch on when there are some; a row rebound to the same element keeps its switch.
                // The visibility is set directly further down.
                final List<String> words = map.get(element);
                filterSwitch.setChecked(element.equals(filterSwitch.getTag()) ? filterSwitch.isChecked() : words != null && !words.isEmpty());
                // For example, if element A has the words [x, y] and is bound to a row last used
                // for B, the switch turns on; if A had no words, it would turn off.
                filterSwitch.setTag(element);

                // Removes every chip but keeps the last child, which addWordView always inserts in
                // front of.
                wordsContainer.removeViews(0, wordsContainer.getChildCount() - 1);
                for (int i = 0; words != null && i < words.size(); i++)
                    addWordView(context, element, map, words.get(i));

                // The add button hides itself, shows the word input, focuses it and opens the
                // keyboard.
                addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        addButton.setVisibility(View.GONE);
                        wordInput.setVisibility(View.VISIBLE);
                        wordInput.requestFocus();

                        AppUtils.showKeyboard(wordInput);
                    }
                });

                wordsContainer.setVisibility(filterSwitch.isChecked() ? View.VISIBLE : View.GONE);

                wordInput.setFocusable(true);
                wordInput.setFocusableInTouchMode(true);
                wordInput.setClickable(true);
                wordInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_NEXT) {

                            // The text is taken as typed, so an empty input still adds an empty
                            // chip and an empty entry.
                            String filter = wordInput.getText().toString();

                            addWordView(context, element, map, filter);

                            wordInput.setVisibility(View.GONE);
                            addButton.setVisibility(View.VISIBLE);
                            wordInput.setText("");

                            // When the element has no list, the word goes into a new list that
                            // is stored in the map.
                            List<String> list = map.get(element);

                            // A word typed for an element that has no list goes into a new list
                            // stored under that element, so later binds find it.
                            if (list == null) {

                                list = new ArrayList<>();
                                map.put(element, list);
                            }

                            list.add(filter);

                            // Returning true consumes Next; any other action returns false and
                            // gets the default handling.
                            return true;
                        }

                        return false;
                    }
                });
            }
        }

        /** Shows the word as a chip that removes it from the element's list when tapped. */
        private void addWordView(Context context, WishListElement element, Map<WishListElement, List<String>> map, String filter) {

            View filterView = LayoutInflater.from(context).inflate(R.layout.item_wish_filter_word_remove, wordsContainer, false);

            final TextView view = (TextView) filterView.findViewById(R.id.filter);
            view.setText(filter);

            filterView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The list is fetched from the map at tap time; List.remove drops only the
                    // first equal string, so if a word appears twice, one copy remains.
                    List<String> list = map.get(element);

                    if (list != null && !list.isEmpty()) {

                        list.remove(view.getText().toString());

                        wordsContainer.removeView(filterView);
                    }
                }
            });

            // Inserting at childCount minus one keeps the last existing child at the end; for
            // example, when that child is the only one, the chip goes to index 0.
            wordsContainer.addView(filterView, wordsContainer.getChildCount() - 1);
        }
    }

}
