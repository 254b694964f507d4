/*
 * Puts users, interests, tags and String section titles into one list and picks a row layout for
 * each entry from its runtime type. getItemViewType maps each entry to a type code,
 * onCreateViewHolder inflates a layout for that code, and onBindViewHolder checks the holder's
 * class before binding. Interests use the contact row, or a row that also lists their categories
 * when the compact flag is set. Row clicks go to the ItemClickListener, except in category rows,
 * which report only to an InterestClickListener together with the interest's claimed state.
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

import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.models.InterestCategory;
import rs.fensaria.highlanders_app.models.Tag;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * Adapter showing a selectable list of users, interests and tags,
 * optionally split by section titles.
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are sorted by instanceof, so any other type falls back to the default view type.
     * Such an entry is bound to a contact row that sets neither image nor name.
     */
    private List<Object> items;
    private ItemClickListener listener;
    /**
     * Read by getItemViewType on every call, where it decides whether interests use the plain
     * contact row (type 1) or the category row (type 4).
     */
    private boolean compact = false;

    public ContactAdapter(List<Object> data, ItemClickListener listener) {
        this.items = data;
        this.listener = listener;
    }

    public ContactAdapter(List<Object> data, ItemClickListener listener, boolean compact) {
        this.items = data;
        this.listener = listener;
        this.compact = compact;
    }

    /**
     * The flag is only consulted in getItemViewType; this setter triggers no rebind by itself.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        Object item = items.get(position);
        // The type is recomputed here rather than taken from the holder. The instanceof checks
        // below leave a holder of an unexpected class unbound.
        int type = getItemViewType(position);

        switch (type) {
            case 0:
            case 1:
            // Tags (type 3) have no case of their own in onCreateViewHolder, so its default branch
            // gives them a contact row.
            case 3:
                if (viewHolder instanceof ContactViewHolder) {
                    ((ContactViewHolder)viewHolder).bind(item);
                }
                break;
            case 2:
                if (viewHolder instanceof SectionTitleViewHolder) {
                    ((SectionTitleViewHolder)viewHolder).bind(item, position);
                }
                break;
            case 4:
                if (viewHolder instanceof InterestViewHolder) {
                    ((InterestViewHolder) viewHolder).bind(item);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Null or empty lists and null entries get RecyclerView's default id; otherwise the id is
        // the entry's hashCode.
        if (items == null || items.isEmpty() || items.get(position) == null) {
            return super.getItemId(position);
        }

        return items.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof HLUserGeneric) {
            return 0;
        } else if (item instanceof Interest) {
            return (compact ? 4 : 1);
        } else if (item instanceof String) {
            return 2;
        } else if (item instanceof Tag) {
            return 3;
        }

        // RecyclerView's default view type is 0, the same code used for users.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case 0:
            case 1:
                // Users and non-compact interests share the contact row layout.
                return new ContactAdapter.ContactViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_contact, viewGroup, false));
            case 2:
                return new ContactAdapter.SectionTitleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_section_title, viewGroup, false));
            case 4:
                return new ContactAdapter.InterestViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_search_list_interest, viewGroup, false));
            default:
                return new ContactAdapter.ContactViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_contact, viewGroup, false));
        }
    }

    /**
     * Non-static so that its click handler can reach the adapter's listener.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;
        private final TextView nameText;
        private Object item;

        ContactViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.profile_picture);
            nameText = itemView.findViewById(R.id.name);

            // The contact layout has an invite button that this list hides. The null check lets
            // the same holder serve layouts that have no invite button.
            View inviteButton = itemView.findViewById(R.id.invite_btn);
            if (inviteButton != null) {
                inviteButton.setVisibility(View.GONE);
            }

            itemView.setOnClickListener(this);
        }

        void bind(final Object item) {
            // Stored before the type checks, so a click reports the entry even when it matches
            // none of the types below.
            this.item = item;

            if (item instanceof HLUserGeneric) {
                HLUserGeneric user = (HLUserGeneric) item;

                // Each branch sets either a loaded image or the placeholder, so a recycled row
                // never keeps the previous entry's picture.
                if (AppUtils.isStringValid(user.getAvatarURL())) {
                    ImageLoader.loadImage(imageView.getContext(), user.getAvatarURL(), imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_placeholder_profile);
                }

                nameText.setText(user.getCompleteName());
            } else if (item instanceof Interest) {
                Interest interest = (Interest) item;

                if (AppUtils.isStringValid(interest.getAvatarURL())) {
                    ImageLoader.loadImage(imageView.getContext(), interest.getAvatarURL(), imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_placeholder_profile);
                }

                nameText.setText(interest.getName());
            } else if (item instanceof Tag) {
                Tag tag = (Tag) item;

                // For tags, the row shows the tagged user's picture and name, taken from
                // getUserUrl and getUserName.
                if (AppUtils.isStringValid(tag.getUserUrl())) {
                    ImageLoader.loadImage(imageView.getContext(), tag.getUserUrl(), imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_placeholder_profile);
                }

                nameText.setText(tag.getUserName());
            }
        }

        @Override
        public void onClick(View v) {
            listener.onSelected(item);
        }
    }

    /**
     * Extends the contact row, so the image, name and stored item come from the parent's bind.
     * This class adds the category line and its own click handling.
     */
    class InterestViewHolder extends ContactViewHolder implements View.OnClickListener {

        private final TextView typeText;

        InterestViewHolder(@NonNull View itemView) {
            super(itemView);

            typeText = itemView.findViewById(R.id.type);

            itemView.setOnClickListener(this);
        }

        @Override
        void bind(final Object item) {
            super.bind(item);

            if (item instanceof Interest) {
                StringBuilder sb = new StringBuilder();

                Interest interest = (Interest) item;

                List<InterestCategory> interestCategories = interest.getCategories();

                // A null or empty category list leaves the builder empty, and the type line is
                // then hidden below.
                if (interestCategories != null && !interestCategories.isEmpty()) {
                    for (InterestCategory category : interestCategories) {
                        sb.append(category.getName()).append(", ");
                    }
                }

                // Example: categories Art and Music build "Art, Music, ". trim gives "Art, Music,"
                // and dropping the last character leaves "Art, Music".
                String label = sb.toString().trim();

                if (AppUtils.isStringValid(label)) {
                    typeText.setText(label.substring(0, label.length() - 1));
                    typeText.setVisibility(View.VISIBLE);
                } else {
                    typeText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // A plain ItemClickListener gets no callback from these rows; only an
            // InterestClickListener is told. Claimed is true only when the item is an Interest
            // that reports itself as claimed.
            if (listener instanceof InterestClickListener) {
                ((InterestClickListener) listener).onInterestClick(super.item,
                        super.item instanceof Interest && ((Interest) super.item).isClaimed());
            }
        }
    }

    class SectionTitleViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final View divider;

        public SectionTitleViewHolder(@NonNull View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.divider);
            titleText = itemView.findViewById(R.id.title);
        }

        void bind(final Object item, int position) {
            if (item instanceof String) {
                titleText.setText((String) item);
                // The divider is hidden for a title at the top of the list, so the first section
                // has no line above it.
                divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    public interface ItemClickListener {
        void onSelected(Object item);
    }

    /**
     * Hosts that implement this subtype also receive taps on category rows, while the inherited
     * onSelected still serves all other rows.
     */
    public interface InterestClickListener extends ItemClickListener {
        void onInterestClick(Object item, boolean isClaimed);
    }
}
