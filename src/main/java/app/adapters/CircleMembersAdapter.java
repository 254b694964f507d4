/*
 * Shows circle members in a RecyclerView, one row per HLUserGeneric with avatar, full name and a
 * check view. The adapter keeps the member list and three display flags and passes the flags to
 * each holder on every bind. Each holder remembers the member it last bound. When the row or its
 * check view is tapped, the holder hands that member and the tapped view to the shared
 * ShareCallback. The list is held by reference, so the owner must call a notify method after
 * changing it before rows reflect the change.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class CircleMembersAdapter extends RecyclerView.Adapter<CircleMembersAdapter.MemberViewHolder> {

	private ShareCallback listener;
	private List<HLUserGeneric> members;
	private boolean multiSelect, readOnly, hideCheck;

	public CircleMembersAdapter(List<HLUserGeneric> members, boolean multiSelect, boolean readOnly, boolean hideCheck, ShareCallback listener) {
		this.members = members;
		this.multiSelect = multiSelect;
		this.readOnly = readOnly;
		this.hideCheck = hideCheck;
		this.listener = listener;
	}

	@Override
	public long getItemId(int position) {
		HLUserGeneric member = members.get(position);
		// The stable id is the member's hashCode, or the RecyclerView default for a null entry. It
		// only matters if stable ids are enabled, and two members with equal hash codes get the
		// same id.
		return member != null ? member.hashCode() : super.getItemId(position);
	}

	@Override
	public int getItemCount() {
		return members.size();
	}

	@Override
	public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_circle_member, parent, false);
		return new MemberViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(MemberViewHolder holder, int position) {
		holder.bind(members.get(position), multiSelect, readOnly, hideCheck);
	}

	static class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		/**
		 * The same callback is used by every holder, so it must tell rows apart by the member it
		 * receives.
		 */
		private final ImageView avatarView;
		private final TextView nameView;
		private final View checkView;

		private HLUserGeneric member;
		private final ShareCallback listener;

		/**
		 * Both the check view and the whole row route to onClick, so the callback gets the tapped
		 * view and can distinguish the two.
		 */
		MemberViewHolder(View itemView, ShareCallback listener) {
			super(itemView);

			this.avatarView = itemView.findViewById(R.id.profile_picture);
			this.nameView = itemView.findViewById(R.id.name);
			this.checkView = itemView.findViewById(R.id.check);

			this.listener = listener;
			this.checkView.setOnClickListener(this);
			itemView.setOnClickListener(this);
		}

		private void bind(HLUserGeneric member, boolean multiSelect, boolean readOnly, boolean hideCheck) {
			// For a null entry nothing is updated, so the row keeps the views and member from its
			// previous bind.
			if (member != null) {
				this.member = member;

				if (AppUtils.isStringValid(member.getAvatarURL())) {
					ImageLoader.loadAvatar(avatarView.getContext(), member.getAvatarURL(), avatarView);

				} else {
					avatarView.setImageResource(R.drawable.ic_profile_placeholder);
				}

				nameView.setText(member.getCompleteName());
				// The check is activated unless multiSelect and readOnly are both true. For
				// example, true/true gives false, while true/false or false/true gives true.
				checkView.setActivated(!multiSelect || !readOnly);
				checkView.setVisibility(hideCheck ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		public void onClick(View view) {
			listener.onSelectedWithView(member, view);
		}
	}
}
