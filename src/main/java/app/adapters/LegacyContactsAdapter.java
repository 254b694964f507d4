/*
 * Lists contacts as rows of avatar and full name; a tap anywhere on a row passes that contact and
 * the row view to the ShareCallback given to the constructor.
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

/**
 * RecyclerView.Adapter.
 * Adapter class used to provide legacy contacts to RecyclerView.
 */

public class LegacyContactsAdapter extends RecyclerView.Adapter<LegacyContactsAdapter.ContactViewHolder> {

    /**
     * Held by reference; null entries still count toward the item count but are never bound.
     */
    private List<HLUserGeneric> contacts;
    private ShareCallback listener;

    public LegacyContactsAdapter(List<HLUserGeneric> contacts, ShareCallback listener) {
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return contacts.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        HLUserGeneric contact = contacts.get(position);

        // A null entry leaves a recycled row showing the contact it held before.
        if (contact != null) {
            holder.bindContact(contact);
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_legacy_contact, parent, false);
        return new ContactViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView avatarView;
        private final TextView nameView ;

        private HLUserGeneric contact;

        ContactViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.profile_picture);
            nameView = itemView.findViewById(R.id.name);
            TextView sentView = itemView.findViewById(R.id.request_sent);

            // The whole row is the click target, so the view passed to onClick is the item view.
            itemView.setOnClickListener(this);
        }

        void bindContact(HLUserGeneric contact) {
            // Stored for onClick; it is never null here, because onBindViewHolder skips null
            // entries.
            this.contact = contact;

            // A URL that AppUtils.isStringValid rejects shows the placeholder, which also replaces
            // an avatar left by a recycled row.
            if (AppUtils.isStringValid(contact.getAvatarURL())) {
                ImageLoader.loadAvatar(avatarView.getContext(), contact.getAvatarURL(), avatarView);
            } else {
                avatarView.setImageResource(R.drawable.ic_profile_placeholder);
            }

            nameView.setText(contact.getCompleteName());
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter's listener, so it must be non-null by the time a row is tapped.
            listener.onSelectedWithView(contact, v);
        }
    }
}
