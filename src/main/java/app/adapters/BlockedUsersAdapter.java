/*
 * Lists blocked users in a RecyclerView, each row showing an avatar, a full name and an unblock
 * button. Rows are inflated from item_settings_blocked and bound to the user at their position.
 * Tapping unblock passes that row's user to the ShareCallback given at construction, which decides
 * what follows.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.BlockedUserHolder> {

    /**
     * Held by reference as passed in; changes to it show only after the caller notifies the
     * adapter.
     */
    private List<HLUserGeneric> blockedUsers;
    private ShareCallback listener;


    public BlockedUsersAdapter(List<HLUserGeneric> blockedUsers, ShareCallback listener) {
        this.blockedUsers = blockedUsers;
        this.listener = listener;
    }


    @Override
    public BlockedUserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BlockedUserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_settings_blocked, parent, false), this.listener);
    }

    @Override
    public void onBindViewHolder(BlockedUserHolder holder, int position) {
        holder.bind(blockedUsers.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the user's hashCode. RecyclerView only uses them with stable ids turned
        // on, and two users with equal hash codes would share an id.
        return blockedUsers.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return blockedUsers.size();
    }



    class BlockedUserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView avatarView;
        private final TextView nameView;
        private final Button unblockButton;
        private final ShareCallback listener;
        private HLUserGeneric user;


        BlockedUserHolder(View view, ShareCallback listener) {
            super(view);

            this.avatarView = view.findViewById(R.id.profile_picture);
            this.nameView = view.findViewById(R.id.contact_name);
            this.unblockButton = view.findViewById(R.id.unblock_btn);
            this.listener = listener;

            unblockButton.setOnClickListener(this);
        }


        void bind(HLUserGeneric user) {
            // A null user leaves the row untouched, so a recycled row keeps the previous user's
            // avatar, name and click target.
            if (user == null)
                return;

            this.user = user;

            // Without a valid avatar URL the placeholder is set explicitly, so a recycled row
            // doesn't keep another user's picture.
            if (AppUtils.isStringValid(user.getAvatarURL())) {
                ImageLoader.loadImage(avatarView.getContext(), user.getAvatarURL(), avatarView);
            } else {
                this.avatarView.setImageResource(R.drawable.ic_profile_placeholder);
            }

            this.nameView.setText(user.getCompleteName());
        }


        @Override
        public void onClick(View v) {
            // Sends the user from the last bind; before any bind it is null.
            if (v.getId() == R.id.unblock_btn)
                this.listener.onSelected(this.user);
        }
    }
}
