/*
 * Lists family-relation members as tappable rows of avatar and name, with the row's check mark
 * hidden, and reports the tapped member through a ShareCallback. The adapter hands its callback to
 * each holder at creation. bind records the member that the click handler later forwards.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.GenericUserFamilyRels;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class CircleMemberAdapter extends RecyclerView.Adapter<CircleMemberAdapter.CircleMemberViewHolder> {

    private List<GenericUserFamilyRels> items;
    private ShareCallback listener;

    public CircleMemberAdapter(List<GenericUserFamilyRels> items, ShareCallback listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull CircleMemberViewHolder memberViewHolder, final int position) {
        memberViewHolder.bind(items.get(position));
    }

    @Override
    public long getItemId(int position) {
        // A null entry falls back to RecyclerView's default id instead of calling hashCode on
        // null.
        if (items.get(position) != null) {
            return items.get(position).hashCode();
        }

        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public CircleMemberViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new CircleMemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_circle_member, viewGroup, false), listener);
    }

    /**
     * Static, so the callback comes in through the constructor instead of being read from the
     * adapter.
     */
    static class CircleMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private GenericUserFamilyRels member;
        private final ImageView profileImage;
        private final TextView nameText;
        private final ShareCallback listener;

        CircleMemberViewHolder(@NonNull View itemView, ShareCallback listener) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profile_picture);
            nameText = itemView.findViewById(R.id.name);
            // The shared row layout includes a check mark, which this list never shows.
            itemView.findViewById(R.id.check).setVisibility(View.GONE);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Forwards the member stored by the last bind. Before the first bind with a non-null
            // item, this is null.
            listener.onSelected(member);
        }

        private void bind(GenericUserFamilyRels item) {
            if (item == null) {
                return;
            }

            this.member = item;

            // Without a usable avatar URL the placeholder drawable is set, so a recycled row never
            // keeps the previous member's picture.
            if (AppUtils.isStringValid(item.getAvatarURL())) {
                ImageLoader.loadImage(profileImage.getContext(), item.getAvatarURL(), profileImage);
            } else {
                profileImage.setImageResource(R.drawable.ic_profile_placeholder);
            }

            nameText.setText(item.getCompleteName());
        }
    }
}
