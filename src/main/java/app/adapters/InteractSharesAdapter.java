/*
 * Lists the users behind share interactions, each row with avatar and name, reusing the hearts row
 * layout with its heart strip hidden. View holders take their Activity as the profile click
 * listener when it implements this file's OnProfileClickListener, and avatar taps pass the author
 * id to it.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.InteractionShare;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * RecyclerView.Adapter.
 * Adapter class used to provide Share interactions list to RecyclerView.
 */

public class InteractSharesAdapter extends RecyclerView.Adapter<InteractSharesAdapter.ShareViewHolder> {

    /**
     * Held by reference; its size is the item count.
     */
    private List<InteractionShare> shares;

    public InteractSharesAdapter(List<InteractionShare> shares) {
        this.shares = shares;
    }

    @Override
    public void onBindViewHolder(ShareViewHolder holder, int position) {
        holder.bindShare(shares.get(position));
    }

    @Override
    public long getItemId(int position) {
        // A null item or an empty list gives id 0, so several null entries share that id.
        return shares != null && !shares.isEmpty() && shares.get(position) != null ?
                shares.get(position).hashCode() : 0;
    }

    @Override
    public int getItemCount() {
        return shares.size();
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_interact_hearts_shares, parent, false);
        return new ShareViewHolder(v);
    }

    /**
     * ViewHolder
     * <p>
     * ViewHolder class used for enhanced RecyclerView performance.
     */

    static class ShareViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView profileImage;
        /**
         * Stays null unless the context is valid and implements OnProfileClickListener; avatar
         * taps are then ignored.
         */
        private OnProfileClickListener listener;

        private final TextView nameView;
        final View ratingContainer;

        /**
         * Last bound share, read by onClick for the author id.
         */
        private InteractionShare share;

        ShareViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.user_profile_pic);
            profileImage.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.user_name);
            ratingContainer = itemView.findViewById(R.id.rating_hearts);

            if (AppUtils.isContextValid(itemView.getContext()) && itemView.getContext() instanceof OnProfileClickListener) {
                listener = (OnProfileClickListener) itemView.getContext();
            }
        }

        /**
         * Sets share data to the Holder.
         *
         * @param share given {@link InteractionShare}
         */
        protected void bindShare(InteractionShare share) {
            // A null share leaves the row as last bound.
            if (share == null) {
                return;
            }

            // set model
            this.share = share;

            // set avatar
            if (AppUtils.isStringValid(share.getAuthorUrl())) {
                ImageLoader.loadAvatar(profileImage.getContext(), share.getAuthorUrl(), profileImage);
            } else {
                profileImage.setImageResource(R.drawable.ic_profile_placeholder);
            }

            // set name
            nameView.setText(share.getAuthor());

            // The shared layout's heart strip is hidden on every bind, since shares carry no
            // rating.
            ratingContainer.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {

                // Only the avatar registers this holder, so only that id is handled.
                switch (v.getId()) {
                    case R.id.user_profile_pic: {
                        listener.onProfileClicked(share.getAuthorId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callback for profile picture clicks.
     */

    public interface OnProfileClickListener {
        /**
         * A separate type from the hearts adapter's interface of the same shape, so an Activity
         * must implement each one it wants callbacks from.
         */
        void onProfileClicked(String userId);
    }
}
