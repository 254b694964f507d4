/*
 * Lists the users behind heart interactions, each row with avatar, name and up to five hearts
 * matching the interaction's count. Each view holder takes its Activity as the profile click
 * listener when that Activity implements OnProfileClickListener, and avatar taps send the author
 * id to it. The row layout is shared with the shares adapter, which hides the heart strip.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.InteractionHeart;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * RecyclerView.Adapter.
 * Adapter class used to provide heart interactions list to RecyclerView.
 */

public class InteractHeartsAdapter extends RecyclerView.Adapter<InteractHeartsAdapter.HeartViewHolder> {

    /**
     * Held by reference; positions map directly onto it and its size is the item count.
     */
    private List<InteractionHeart> hearts;

    public InteractHeartsAdapter(List<InteractionHeart> hearts) {
        this.hearts = hearts;
    }

    @Override
    public void onBindViewHolder(HeartViewHolder holder, int position) {
        holder.bindHeart(hearts.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids follow InteractionHeart.hashCode, so two items with equal hashes share an id.
        return hearts.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return hearts.size();
    }

    @Override
    public HeartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_interact_hearts_shares, parent, false);
        return new HeartViewHolder(v);
    }

    /**
     * ViewHolder
     * <p>
     * ViewHolder class used for enhanced RecyclerView performance.
     */

    static class HeartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView profileImage;
        /**
         * Stays null unless the context is valid and implements OnProfileClickListener, and then
         * avatar taps do nothing.
         */
        private OnProfileClickListener listener;

        private final TextView nameView;
        final View ratingContainer;
        final ImageView ratingHeart2;
        final ImageView ratingHeart3;
        final ImageView ratingHeart4;
        final ImageView ratingHeart5;

        /**
         * Kept so onClick can read the author id of the row as last bound.
         */
        private InteractionHeart heart;

        HeartViewHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.user_profile_pic);
            profileImage.setOnClickListener(this);
            nameView = itemView.findViewById(R.id.user_name);
            ratingContainer = itemView.findViewById(R.id.rating_hearts);
            // The first heart is not kept as a field, so its visibility comes from the layout
            // alone and follows the container.
            ImageView ratingHeart1 = itemView.findViewById(R.id.rating_h1);
            ratingHeart2 = itemView.findViewById(R.id.rating_h2);
            ratingHeart3 = itemView.findViewById(R.id.rating_h3);
            ratingHeart4 = itemView.findViewById(R.id.rating_h4);
            ratingHeart5 = itemView.findViewById(R.id.rating_h5);

            if (AppUtils.isContextValid(itemView.getContext()) && itemView.getContext() instanceof OnProfileClickListener) {
                listener = (OnProfileClickListener) itemView.getContext();
            }
        }

        /**
         * Sets heart data to the Holder.
         *
         * @param heart given {@link InteractionHeart}
         */
        protected void bindHeart(InteractionHeart heart) {
            // A null heart keeps the previous bind's views and model.
            if (heart == null) {
                return;
            }

            // set model
            this.heart = heart;

            // set avatar
            if (AppUtils.isStringValid(heart.getAuthorUrl())) {
                ImageLoader.loadAvatar(profileImage.getContext(), heart.getAuthorUrl(), profileImage);
            } else {
                profileImage.setImageResource(R.drawable.ic_profile_placeholder);
            }

            // set name
            nameView.setText(heart.getAuthor());

            // show hearts based on the rating interaction
            int rating = heart.getCount();

            // Unused slots are made INVISIBLE rather than GONE, so they keep their space and the
            // strip keeps its width whatever the count.
            final int INVISIBLE = View.INVISIBLE;
            final int VISIBLE = View.VISIBLE;

            // Example: a count of 3 shows the container and hearts 1 to 3 while hearts 4 and 5 are
            // invisible; a count of 0 or less hides the whole strip.
            ratingContainer.setVisibility(rating > 0 ? VISIBLE : View.GONE);
            ratingHeart2.setVisibility(rating > 1 ? VISIBLE : INVISIBLE);
            ratingHeart3.setVisibility(rating > 2 ? VISIBLE : INVISIBLE);
            ratingHeart4.setVisibility(rating > 3 ? VISIBLE : INVISIBLE);
            ratingHeart5.setVisibility(rating > 4 ? VISIBLE : INVISIBLE);
        }

        /**
         * Forwards profile picture clicks to the listener.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {

                // Only the avatar registers this holder as click listener, so only its id is
                // handled.
                switch (v.getId()) {
                    case R.id.user_profile_pic: {
                        listener.onProfileClicked(heart.getAuthorId());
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
         * Receives the author id of the row whose avatar was tapped.
         */
        void onProfileClicked(String userId);
    }
}
