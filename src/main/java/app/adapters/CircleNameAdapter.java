/*
 * Fills a list of circle or folder names, each row with a name plus edit and remove buttons,
 * reusing rows through a holder stored in the view tag. Both buttons send the row's label together
 * with the tapped view to the ShareCallback, so the callback tells edit from remove by the view it
 * gets. In CIRCLES mode the two built-in circles hide both buttons.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.FolderFragment;
import rs.fensaria.highlanders_app.utility.AppUtils;

import us.highlanders.app.R;

public class CircleNameAdapter extends ArrayAdapter<CharSequence> {
    private int layoutRes;
    /**
     * Decides whether the built-in circle rule applies; only CIRCLES turns it on.
     */
    private FolderFragment.FolderType viewMode;

    private ShareCallback listener;


    public CircleNameAdapter(Context context, int resource, List<CharSequence> objects, FolderFragment.FolderType viewMode, ShareCallback listener) {
        super(context, resource, objects);

        this.layoutRes = resource;
        this.viewMode = viewMode;

        this.listener = listener;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CharSequence label = this.getItem(position);

        // A new row stores its holder as the tag; a recycled row reads it back instead of finding
        // its views again.
        CircleViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(this.layoutRes, parent, false);

            holder = new CircleViewHolder();

            holder.nameView = convertView.findViewById(R.id.circle_name);
            holder.editButton = convertView.findViewById(R.id.btn_edit);
            holder.removeButton = convertView.findViewById(R.id.btn_remove);

            convertView.setTag(holder);

        } else {
            holder = (CircleViewHolder) convertView.getTag();
        }

        // listeners are set on every bind so recycled rows report their current item
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is captured at bind time, and both listeners send the same label, so
                // only the view passed tells the buttons apart.
                listener.onSelectedWithView(label, view);
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSelectedWithView(label, view);
            }
        });

        // A null or invalid label leaves the name text and button visibility as the recycled row
        // had them.
        if (label != null && AppUtils.isStringValid(label.toString())) {
            holder.nameView.setText(label);

            // In CIRCLES mode the built-in "Inner circle" and "Family" circles can't be edited or
            // removed. A recycled row shows its edit button again for any other circle; the remove
            // button stays as the row layout has it.
            if ((label.equals("Inner circle") || label.equals("Family")) && this.viewMode == FolderFragment.FolderType.CIRCLES) {
                holder.editButton.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.GONE);
            } else {
                holder.editButton.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }


    /**
     * Keeps the three row views so each inflated row looks them up only once.
     */
    static class CircleViewHolder {
        TextView nameView;
        View editButton;
        View removeButton;
    }
}
