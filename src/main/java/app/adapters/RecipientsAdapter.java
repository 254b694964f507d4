/*
 * Lists selectable recipients from the post visibility screen, each row showing a name and an
 * avatar. Selected items are highlighted only while selection is enabled. A row tap passes its
 * item to ShareCallback.onSelected, and the adapter never changes selection itself. The owner
 * updates the items and then calls notifyListChanged so the rows are redrawn. When visibility is
 * ONLY_SELECTED_CIRCLES, avatars are hidden.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.settings.PrivacyPostVisibilitySelectedFragment;
import rs.fensaria.highlanders_app.models.enums.PrivacyPostVisibilityEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class RecipientsAdapter extends RecyclerView.Adapter<RecipientsAdapter.RecipientViewHolder> {

	private List<PrivacyPostVisibilitySelectedFragment.SelectableItem> recipients;
	private ShareCallback listener;
	/**
	 * Visibility is fixed at construction. It decides whether rows show avatars.
	 */
	private PrivacyPostVisibilityEnum visibility;
	/**
	 * This flag starts out false, so no row is highlighted until setSelectionEnabled(true) is
	 * called.
	 */
	private boolean selectionEnabled;

	public RecipientsAdapter(List<PrivacyPostVisibilitySelectedFragment.SelectableItem> recipients, ShareCallback listener, PrivacyPostVisibilityEnum visibility) {
		this.recipients = recipients;
		this.listener = listener;
		this.visibility = visibility;
	}

	/**
	 * Rows show the selection of their item only while selection is enabled.
	 */
	public void setSelectionEnabled(boolean selectionEnabled) {
		// Only the flag changes here. Rows that are already bound keep their look until
		// notifyListChanged or another rebind.
		this.selectionEnabled = selectionEnabled;
	}

	/**
	 * Redraws the rows after the list of recipients changed.
	 */
	public void notifyListChanged() {
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the item's hashCode and is only used when stable ids are enabled on
		// the adapter.
		return recipients.get(position).hashCode();
	}

	@Override
	public void onBindViewHolder(RecipientViewHolder holder, int position) {
		holder.bind(recipients.get(position));
	}

	@Override
	public RecipientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wish_recipient, parent, false);
		return new RecipientViewHolder(view, listener);
	}

	@Override
	public int getItemCount() {
		return recipients.size();
	}

	/**
	 * This is an inner class rather than a static one, so bind reads the adapter's current
	 * selectionEnabled and visibility each time it runs.
	 */
	class RecipientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final View rootView;
		private final ImageView avatarView;
		private final TextView nameView;

		private PrivacyPostVisibilitySelectedFragment.SelectableItem recipient;
		private ShareCallback clickListener;

		RecipientViewHolder(View itemView, ShareCallback listener) {
			super(itemView);

			this.rootView = itemView;
			this.rootView.setOnClickListener(this);
			this.clickListener = listener;

			this.nameView = itemView.findViewById(R.id.name);
			this.avatarView = itemView.findViewById(R.id.profile_picture);
		}

		@Override
		public void onClick(View v) {
			// This reports the item from the last bind, or null if the holder has never been
			// bound.
			clickListener.onSelected(recipient);
		}

		void bind(PrivacyPostVisibilitySelectedFragment.SelectableItem recipient) {
			// A null entry leaves the row showing whatever it was last bound to.
			if (recipient == null) {
				return;
			}

			this.recipient = recipient;
			rootView.setActivated(selectionEnabled && recipient.isSelected()); // highlighted if selected
			nameView.setText(recipient.getName());

			// set up avatar
			avatarView.setVisibility(visibility == PrivacyPostVisibilityEnum.ONLY_SELECTED_CIRCLES ? View.GONE : View.VISIBLE);
			// An empty avatar URL shows the placeholder instead.
			if (AppUtils.isStringValid(recipient.getAvatarURL())) {
				ImageLoader.loadAvatar(avatarView.getContext(), recipient.getAvatarURL(), avatarView);

			} else {
				avatarView.setImageResource(R.drawable.ic_profile_placeholder);
			}
		}
	}

}
