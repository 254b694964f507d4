/*
 * Lists identities the user can pick, each with an avatar, a name and a type label. The row whose
 * id equals selectedId is marked with a check icon. Tapping a row passes its identity to the
 * ShareCallback's onSelected.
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

import rs.fensaria.highlanders_app.models.HLIdentity;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class IdentityAdapter extends RecyclerView.Adapter<IdentityAdapter.IdentityViewHolder> {

    private List<HLIdentity> identities;
    private ShareCallback listener;
    /**
     * Compared with each identity id during bind. setSelectedId only stores it, so rows update on
     * their next bind.
     */
    private String selectedId;

    public IdentityAdapter(List<HLIdentity> identities, ShareCallback listener) {
        this.identities = identities;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return identities.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull IdentityViewHolder holder, int position) {

        HLIdentity identity = identities.get(position);

        // Null entries are not bound, so such a row keeps what its holder showed last.
        if (identity != null)
            holder.bind(identity);
    }

    @Override
    public int getItemCount() {
        return identities.size();
    }

    @NonNull
    @Override
    public IdentityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IdentityViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_identity, parent, false));
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    class IdentityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView avatarImage;
        private final TextView nameText, typeText;
        private final View checkIcon;
        private HLIdentity identity;

        IdentityViewHolder(View view) {
            super(view);
            avatarImage = view.findViewById(R.id.profile_picture);
            nameText = view.findViewById(R.id.name);
            typeText = view.findViewById(R.id.type);
            checkIcon = view.findViewById(R.id.check);

            view.setOnClickListener(this);
        }

        void bind(final HLIdentity identity) {

            this.identity = identity;

            if (AppUtils.isStringValid(identity.getAvatarURL()))
                ImageLoader.loadAvatar(avatarImage.getContext(), identity.getAvatarURL(), avatarImage);
            else avatarImage.setImageResource(R.drawable.ic_profile_placeholder);

            nameText.setText(identity.getName());
            // Interest identities get the interest page label, and every other identity gets the
            // interest_follower_name_you string.
            typeText.setText(identity.isInterest() ? R.string.type_interest_page : R.string.interest_follower_name_you);

            // Both ids must pass isStringValid before equals runs. With selectedId null or
            // invalid, no row shows the check.
            checkIcon.setVisibility(AppUtils.areStringsValid(new String[] {identity.getId(), selectedId}) && identity.getId().equals(selectedId) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            // Reports the identity from this holder's latest bind.
            listener.onSelected(identity);
        }
    }

}
