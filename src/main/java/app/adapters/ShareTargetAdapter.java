/*
 * Shows circles and users as share targets in a RecyclerView. Circles use one layout and every
 * other item uses the user layout. onBindViewHolder fills a ShareTargetHolder and gives it a click
 * listener that passes the item and its adapter position on to the ItemSelectedListener. The
 * selectionMode flag covers every row: the circle label becomes the all-followers string, and each
 * bind performs a click. Highlighting follows each item's own isSelected flag.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.HLCircle;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * The {@link RecyclerView.Adapter} for circles and users that can be chosen as share targets.
 */
public class ShareTargetAdapter extends RecyclerView.Adapter<ShareTargetAdapter.ShareTargetHolder> {

    /**
     * The {@link List} containing items to be displayed here.
     */
    private List<Object> items;

    /**
     * Receives every row click, including the clicks that binding performs in selection mode.
     */
    private ItemSelectedListener listener;

    /**
     * Besides being passed to each bind, it makes onBindViewHolder click the row itself.
     */
    private boolean selectionMode;

    /**
     * Constructor.
     */
    public ShareTargetAdapter(List<Object> items, ItemSelectedListener listener, boolean selectionMode) {

        this.items = items;

        this.listener = listener;
        this.selectionMode = selectionMode;
    }

    @Override
    public long getItemId(int position) {

        Object item = items.get(position);

        // The item's hashCode serves as its id, so items with the same hashCode get the same id; a
        // null entry gets the base adapter's default id.
        return item != null ? item.hashCode() : super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {

        Object item = items.get(position);

        // Circles get type 0 and users type 1; a null or other item falls back to the base
        // adapter's default type 0, so it gets the circle layout.
        if (item != null) {

            if (item instanceof HLCircle) {

                return 0;
            } else if (item instanceof HLUserGeneric) {

                return 1;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(ShareTargetHolder holder, int position) {

        Object item = items.get(position);

        // A null entry is not bound, so a recycled holder keeps its previous content.
        if (item != null) {

            holder.bind(item, selectionMode);

            // A new listener is set on every bind, and it must be in place before the performClick
            // below, because the holder's onClick calls it without a null check.
            holder.setClickListener(new ShareTargetHolder.ItemClickListener() {

                @Override
                public void onItemClick(View view, Object item, int position) {

                    listener.onItemSelected(item, position);
                }
            });

            // In selection mode each bind reports its item through a real click, so a row that is
            // rebound after scrolling is reported again.
            if (selectionMode) {

                holder.itemView.performClick();
            }
        }
    }

    @Override
    public ShareTargetHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than 0 inflates the user layout; both layouts must contain the selection
        // overlay, because the holder sets its background without a null check.
        if (viewType != 0) {

            return new ShareTargetHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_user, parent, false));
        } else {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_circle_new, parent, false);

            return new ShareTargetHolder(itemView);
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }


    public interface ItemSelectedListener {

        void onItemSelected(Object item, int position);
    }

    static class ShareTargetHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final View itemView;

        final View selectionOverlay;

        final ImageView pictureView;

        final TextView nameView;

        Object item;

        ItemClickListener clickListener;

        ShareTargetHolder(View view) {

            super(view);

            itemView = view;

            itemView.findViewById(R.id.single_picture_container);

            selectionOverlay = itemView.findViewById(R.id.selection_overlay);
            // The overlay's background is set once per holder; bind only switches its visibility.
            selectionOverlay.setBackgroundResource(R.drawable.shape_circle_orange_alpha);

            pictureView = (ImageView) itemView.findViewById(R.id.single_picture);

            nameView = (TextView) itemView.findViewById(R.id.name);

            itemView.setOnClickListener(this);
        }

        void bind(Object obj, boolean selectionMode) {

            item = obj;

            if (item instanceof HLUserGeneric) {

                HLUserGeneric user = (HLUserGeneric) item;

                if (AppUtils.isStringValid(user.getAvatarURL())) {

                    ImageLoader.loadAvatar(pictureView.getContext(), user.getAvatarURL(), pictureView);
                } else {

                    pictureView.setImageResource(R.drawable.ic_profile_placeholder);
                }

                nameView.setText(user.getCompleteName());
            } else {

                // Items that are not users are treated as circles; in selection mode they are
                // labelled with the all-followers string instead of a circle name.
                if (selectionMode) {

                    nameView.setText(nameView.getResources().getString(R.string.all_followers));
                } else {

                    HLCircle circle = (HLCircle) item;

                    nameView.setText(circle.getName());
                }
            }

            // Only users and circles carry a selected flag, so anything else is drawn unselected,
            // which also hides an overlay left visible by a recycled row.
            boolean selected = false;

            if (item instanceof HLUserGeneric) {

                selected = ((HLUserGeneric) item).isSelected();
            } else if (item instanceof HLCircle) {

                selected = ((HLCircle) item).isSelected();
            }

            setSelectedState(selected);
        }

        void setSelectedState(boolean selected) {

            if (selectionOverlay != null) {

                selectionOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onClick(View v) {

            // The position is read at click time, so it reflects moves made since the row was
            // bound.
            clickListener.onItemClick(v, item, getAdapterPosition());
        }

        public void setClickListener(ItemClickListener clickListener) {

            this.clickListener = clickListener;
        }

        public interface ItemClickListener {

            void onItemClick(View v, Object item, int pos);
        }
    }

}
