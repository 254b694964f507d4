/*
 * Lists users with avatar, name and a secondary line, and reports taps through
 * IndexedShareCallback.onSelected. Each bind of a non-null user also reports its position through
 * onIndexSelected. The user's id is compared with the listener's current user, so the own row is
 * labelled "you" instead of showing shared people.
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
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.FollowerViewHolder> {

    private List<HLUserGeneric> users;
    private IndexedShareCallback listener;

    public FollowerAdapter(@NonNull List<HLUserGeneric> followers, IndexedShareCallback listener) {
        users = followers;
        this.listener = listener;
    }

    @Override
    public long getItemId(int position) {
        return users.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull FollowerViewHolder holder, int position) {

        HLUserGeneric user = users.get(position);

        if (user != null) {
            holder.bind(user);
            // Called on every bind, including rebinds while scrolling. Null entries are neither
            // bound nor reported.
            listener.onIndexSelected(position);
        }

    }

    @NonNull
    @Override
    public FollowerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FollowerViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_interest_follower, parent, false));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    class FollowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView avatarView;
        private final TextView nameView;
        private final TextView sharedPeopleView;

        /**
         * Set by bind and read by onClick, so a reused holder reports its latest user. It is null
         * until the first bind.
         */
        private HLUserGeneric user;

        FollowerViewHolder(View itemView) {

            super(itemView);

            avatarView = itemView.findViewById(R.id.profile_picture);
            nameView = itemView.findViewById(R.id.name);
            sharedPeopleView = itemView.findViewById(R.id.shared_people);

            itemView.setOnClickListener(this);

        }

        void bind(HLUserGeneric user) {

            this.user = user;

            if (AppUtils.isStringValid(user.getAvatarURL())) {
                ImageLoader.loadAvatar(avatarView.getContext(),
                        user.getAvatarURL(), avatarView);
            } else {
                avatarView.setImageResource(R.drawable.ic_profile_placeholder);
            }

            nameView.setText(user.getCompleteName());

            // Requires a non-null id on the bound user and a non-null current user from the
            // listener.
            boolean isCurrentUser = user.getId()
                    .equals(listener.getCurrentUser().getId());
            if (isCurrentUser) {
                sharedPeopleView.setVisibility(View.VISIBLE);
                sharedPeopleView.setText(R.string.interest_follower_name_you);
            } else {
                // Hidden when the shared-people string is not valid. The text is still set either
                // way.
                sharedPeopleView.setVisibility(AppUtils.isStringValid(user.getSharedPeople()) ? View.VISIBLE : View.GONE);
                sharedPeopleView.setText(user.getSharedPeople());
            }

        }

        @Override
        public void onClick(View v) {
            listener.onSelected(user);
        }

    }

}
