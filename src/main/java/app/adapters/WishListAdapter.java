/*
 * Shows WishListElement rows in three forms. In icon mode every row is type 2, with a tinted icon
 * loaded from the avatar URL. A row whose next navigation id is DATE_SELECTOR_SPECIFIC is type 1
 * and can show an extra "added" text. Any other row is type 0. Each row view carries a
 * WishViewHolder in its tag, so recycled views skip the findViewById lookups. getView mirrors each
 * element's selected flag into the ListView's checked state.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class WishListAdapter extends ArrayAdapter<WishListElement> {

	/**
	 * This text is shown only on type 1 rows. Setting it does not redraw rows already shown.
	 */
	private String addedString = null;
	/**
	 * Icon mode is fixed at construction and makes every row type 2, whatever the element holds.
	 */
	private boolean iconMode = false;

	public WishListAdapter(Context context, List<WishListElement> objects, boolean iconMode) {
		super(context, 0, objects);
		this.iconMode = iconMode;
	}

	public void setAddedString(String addedString) {
		this.addedString = addedString;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		if (iconMode) {
			return 2;

		} else {
			WishListElement element = getItem(position);
			// A null element, or one without a next navigation id, counts as type 0.
			return (element != null && element.hasNextNavigationID() && element.getNextNavigationID().equals("DATE_SELECTOR_SPECIFIC")) ? 1 : 0;
		}
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		WishListElement item = getItem(position);
		int viewType = getItemViewType(position);
		WishViewHolder holder;

		if (rowView == null) {
			// use different layout resources based on view type
			int layoutId = (viewType == 0 || viewType == 2) ? R.layout.item_wish_base_list
					: R.layout.item_wish_base_list_string;

			LayoutInflater inflater = LayoutInflater.from(getContext());
			rowView = inflater.inflate(layoutId, parent, false);

			// Saves the layout references in the ViewHolder object...
			holder = new WishViewHolder(rowView);
			rowView.setTag(holder);

		} else {
			// A recycled row already carries the holder created when it was first inflated.
			holder = (WishViewHolder) rowView.getTag();
		}

		// check selected
		if (parent instanceof ListView && item != null) {
			((ListView) parent).setItemChecked(position, item.isSelected());
		}

		// ... and finally update the elements
		holder.bind(getContext(), item, addedString, viewType);
		// The row is returned even when its item is null, in which case bind leaves the old
		// content in place.
		return rowView;
	}

	static class WishViewHolder {

		private TextView titleView;
		private TextView addedView;
		private ImageView iconView;

		public WishViewHolder(View view) {
			// action_added_string may be missing from a layout. findViewById then returns null,
			// which bind checks for.
			this.titleView = view.findViewById(R.id.action_text);
			this.iconView = view.findViewById(R.id.icon);
			this.addedView = view.findViewById(R.id.action_added_string);
		}

		void bind(Context context, WishListElement item, String addedString, int viewType) {
			if (item != null) {
				titleView.setText(item.getName());
				if (addedView != null) {
					// The added text appears only on type 1 rows with a valid string and is hidden
					// everywhere else, so recycled rows never keep stale text.
					if (viewType == 1 && AppUtils.isStringValid(addedString)) {
						addedView.setText(addedString);
						addedView.setVisibility(View.VISIBLE);

					} else {
						addedView.setVisibility(View.GONE);
					}
				}

				if (viewType == 2) {
					// From Lollipop on, a colour state list lets the tint follow the view's state.
					// Older versions pick a fixed colour once from the selected flag: white when
					// selected, black_87 otherwise.
					if (AppUtils.hasLollipop()) {
						iconView.setImageTintList(ContextCompat.getColorStateList(context, R.color.color_state_wish_item_list));

					} else if (item.isSelected()) {
						iconView.setColorFilter(AppUtils.getColor(context, R.color.white), PorterDuff.Mode.SRC_ATOP);

					} else {
						iconView.setColorFilter(AppUtils.getColor(context, R.color.black_87), PorterDuff.Mode.SRC_ATOP);
					}

					ImageLoader.loadImage(context, item.getAvatarURL(), RequestOptions.centerInsideTransform(), 0, 0, iconView);
					iconView.setVisibility(View.VISIBLE);

				} else {
					// Non-icon rows hide the icon, because a type 0 row can reuse a view whose
					// icon was shown while iconMode was on.
					iconView.setVisibility(View.GONE);
				}
			}
		}
	}
}
