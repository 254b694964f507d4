/*
 * Shows a list of wishes, each with a name and either its cover image or a larger placeholder
 * icon. Tapping the row opens the wish through the Listener. Tapping the delete button hands the
 * whole view holder to the Listener, which can read the wish through getWish and the position from
 * the holder.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import rs.fensaria.highlanders_app.models.HLWish;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class WishAdapter extends RecyclerView.Adapter<WishAdapter.WishViewHolder> {

    private List<HLWish> wishes;
    private Listener listener;

    public WishAdapter(List<HLWish> wishes, Listener listener) {
        this.wishes = wishes;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return wishes.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull WishViewHolder holder, int position) {
        holder.bind(wishes.get(position));
    }

    @NonNull
    @Override
    public WishViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WishViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wish, parent, false));
    }

    @Override
    public int getItemCount() {
        return wishes.size();
    }

    public class WishViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView previewImage, placeholderIcon;
        private final TextView nameText;
        private HLWish wish;

        WishViewHolder(View view) {
            super(view);

            placeholderIcon = view.findViewById(R.id.placeholder_icon);
            previewImage = view.findViewById(R.id.wish_preview);
            nameText = view.findViewById(R.id.wish_name);

            // The row and its delete button share this holder as their click listener, and onClick
            // tells them apart by view id.
            view.setOnClickListener(this);
            view.findViewById(R.id.btn_delete).setOnClickListener(this);
        }

        public HLWish getWish() {
            return wish;
        }

        void bind(final HLWish wish) {

            this.wish = wish;

            // With a cover, the placeholder shrinks to 20dp and shows an image icon under the
            // loading cover; without one it is 30dp with the wish icon and no cover. Both are set on
            // each bind because holders are recycled.
            if (AppUtils.isStringValid(wish.getCoverURL())) {

                ImageLoader.loadImage(previewImage.getContext(), wish.getCoverURL(), previewImage);
                // The size is converted from dp with the icon's own resources and written into its
                // existing layout params.
                placeholderIcon.getLayoutParams().width = AppUtils.dpToPx(20, placeholderIcon.getResources());
                placeholderIcon.getLayoutParams().height = AppUtils.dpToPx(20, placeholderIcon.getResources());
                placeholderIcon.setImageResource(R.drawable.ic_placeholder_image);

            } else {

                // Clearing cancels any cover request started for an earlier wish on this reused
                // view and empties the image.
                Glide.with(previewImage).clear(previewImage);
                placeholderIcon.getLayoutParams().width = AppUtils.dpToPx(30, placeholderIcon.getResources());
                placeholderIcon.getLayoutParams().height = AppUtils.dpToPx(30, placeholderIcon.getResources());
                placeholderIcon.setImageResource(R.drawable.ic_placeholder_wish);
            }

            nameText.setText(wish.getName());
        }

        @Override
        public void onClick(View view) {

            // Delete passes the holder rather than the wish, so the Listener can read both the
            // wish and the holder's adapter position.
            if (view.getId() == R.id.btn_delete)
                listener.onDeleteClicked(this);
            else listener.onWishClicked(wish);
        }
    }

    public interface Listener {

        void onDeleteClicked(WishViewHolder holder);
        void onWishClicked(HLWish wish);
    }
}
