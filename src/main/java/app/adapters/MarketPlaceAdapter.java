/*
 * Lists market places as selectable rows of avatar, name and conversion text, covering rows whose
 * conversion is invalid with an overlay. A tap on a valid row passes the place and the row view to
 * the ShareCallback. Selection is read from each MarketPlace on bind, so moving the highlight
 * takes a model update followed by a rebind.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.MarketPlace;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * RecyclerView.Adapter.
 * Adapter class used to provide Market Places list to RecyclerView.
 */

public class MarketPlaceAdapter extends RecyclerView.Adapter<MarketPlaceAdapter.MarketPlaceViewHolder> {

    private List<MarketPlace> places;
    /**
     * Receives taps only for places whose conversion is valid.
     */
    private  ShareCallback listener;

    public MarketPlaceAdapter(List<MarketPlace> places, ShareCallback listener) {
        this.places = places;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return places.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(MarketPlaceViewHolder holder, int position) {
        MarketPlace place = places.get(position);

        if (place != null) {
            holder.bindPlace(place);
        }
    }

    @Override
    public MarketPlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_marketplace, parent, false);
        return new MarketPlaceViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    class MarketPlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView avatarView;
        private final TextView nameView;
        private final TextView conversionView;
        private final View overlay;
        /**
         * Shadows the public itemView field of RecyclerView.ViewHolder and holds the same view.
         */
        private final View itemView;

        private MarketPlace place;

        MarketPlaceViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.profile_picture);
            nameView = itemView.findViewById(R.id.name);
            conversionView = itemView.findViewById(R.id.conversion_and_method);
            overlay = itemView.findViewById(R.id.overlay);
            this.itemView = itemView;

            itemView.setOnClickListener(this);
        }

        void bindPlace(MarketPlace place) {
            this.place = place;
            // The URL goes straight to ImageLoader with no validity check or placeholder branch.
            ImageLoader.loadImage(avatarView.getContext(), place.getAvatarURL(), avatarView);
            nameView.setText(place.getName());
            // The description is a template in which every @VALUE is replaced; for example "Get
            // @VALUE" with a readable amount of "12.50" becomes "Get 12.50". The description must
            // be non-null.
            conversionView.setText(place.getDescription().
                    replace("@VALUE", place.getReadableMoneyConverted()));

            // The overlay shows exactly when the conversion is invalid, matching the tap guard in
            // onClick.
            overlay.setVisibility(!place.isConversionValid() ? View.VISIBLE : View.GONE);
            // Selection is set from the model on each bind, so a recycled row does not carry over
            // another place's highlight.
            itemView.setSelected(place.isSelected());
        }

        @Override
        public void onClick(View v) {
            // Taps on invalid rows are dropped here rather than by disabling the view.
            if (place.isConversionValid()) {
                listener.onSelectedWithView(place, v);
            }
        }
    }
}
