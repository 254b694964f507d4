/*
 * Shows contacts as rows of photo, name and invite button. A tap on the invite button hands the
 * button and its contact to a ContactInviter, which shows an invite menu. bind stores the contact
 * that the click handler later passes on.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ContactInviter;
import rs.fensaria.highlanders_app.models.ProfileContactToSend;

import us.highlanders.app.R;

public class ProfileContactAdapter extends RecyclerView.Adapter<ProfileContactAdapter.ProfileContactViewHolder> {

    private List<ProfileContactToSend> contacts;
    private ContactInviter inviteListener;

    public ProfileContactAdapter(List<ProfileContactToSend> contacts, ContactInviter invParent) {
        this.contacts = contacts;
        this.inviteListener = invParent;
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileContactViewHolder profileContactViewHolder, final int position) {
        profileContactViewHolder.bind(contacts.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the contact's hashCode; a null entry here throws.
        return contacts.get(position).hashCode();
    }

    @NonNull
    @Override
    public ProfileContactViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_contact, viewGroup, false);

        return new ProfileContactAdapter.ProfileContactViewHolder(convertView);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class ProfileContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView photoView;
        private final TextView nameText;
        private final Button inviteButton;

        private ProfileContactToSend contact;

        ProfileContactViewHolder(@NonNull final View convertView) {
            super(convertView);

            photoView = convertView.findViewById(R.id.profile_picture);
            nameText = convertView.findViewById(R.id.name);
            inviteButton = convertView.findViewById(R.id.invite_btn);

            // Photo taps also reach onClick, but they are ignored there, because only the invite
            // button's id is acted on.
            photoView.setOnClickListener(this);
            inviteButton.setOnClickListener(this);
        }

        void bind(final ProfileContactToSend item) {
            if (item == null) {
                return;
            }

            this.contact = item;

            // Glide shows the placeholder until the photo loads, which also replaces any picture a
            // recycled row was still showing.
            Glide.with(photoView).asDrawable().load(item.getPhoto())
                    .placeholder(R.drawable.ic_profile_placeholder)
                    .into(photoView);

            nameText.setText(item.getName());
        }

        @Override
        public void onClick(View v) {
            // The tapped button is passed as the anchor view for the menu, along with the contact
            // bound last.
            if (v.getId() == R.id.invite_btn) {
                inviteListener.showInviteMenu(v, contact);
            }
        }
    }
}
