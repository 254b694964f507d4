/*
 * Lists wish-list elements with a name and avatar. The layout depends on the mode given at
 * construction: RECIPIENT uses the recipient layout, and any other mode, including null, uses the
 * search layout. A row shows as selected through its activated state, only when selection is
 * enabled and the element reports itself selected. Taps send the bound element to
 * WishSelectionListener.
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

import rs.fensaria.highlanders_app.models.WishListElement;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class WishSelectionAdapter extends RecyclerView.Adapter<WishSelectionAdapter.WishViewHolder> {

    private List<WishListElement> wishes;
    private WishSelectionListener listener;
    private WishListMode mode;
    /**
     * Starts false. Changing it does not refresh rows by itself; they show the new value on their
     * next bind.
     */
    private boolean selectionEnabled;

    public WishSelectionAdapter(List<WishListElement> wishes, WishSelectionListener listener,
                            WishListMode mode) {
        this.wishes = wishes;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * Rows show the selection of their element only while selection is enabled.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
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
    public WishViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WishViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                mode == WishListMode.RECIPIENT ? R.layout.item_wish_recipient : R.layout.item_wish_search,
                parent, false));
    }

    @Override
    public int getItemCount() {
        return wishes.size();
    }

    class WishViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameView;
        private final ImageView avatarView;
        private final View itemView;

        private WishListElement wish;

        WishViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.itemView.setOnClickListener(this);

            nameView = itemView.findViewById(R.id.name);
            avatarView = itemView.findViewById(R.id.profile_picture);
        }

        void bind(WishListElement wish) {

            if (wish == null) {
                return;
            }

            this.wish = wish;
            // Both conditions must hold for the activated state. A recycled row is reset to false
            // whenever either one fails.
            itemView.setActivated(selectionEnabled && wish.isSelected());
            nameView.setText(wish.getName());

            if (AppUtils.isStringValid(wish.getAvatarURL())) {
                ImageLoader.loadAvatar(avatarView.getContext(), wish.getAvatarURL(), avatarView);
            } else {
                avatarView.setImageResource(R.drawable.ic_profile_placeholder);
            }

        }

        @Override
        public void onClick(View v) {
            // Reports the element from the last non-null bind, or null if none has happened yet.
            listener.onWishSelected(wish);
        }
    }

    public interface WishSelectionListener {
        void onWishSelected(WishListElement wish);
    }

    public enum WishListMode {
        TRIGGER, RECIPIENT
    }

}
