/*
 * Shows users as rows of avatar, name and check mark in a selection list, and reports the tapped
 * user through a ShareCallback. A single selectionEnabled flag, fixed at construction, sets the
 * check mark's activated state on every row. removeExcluded filters the list in place against
 * excludedIds and tells RecyclerView about the removal.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class SelectableMemberAdapter extends RecyclerView.Adapter<SelectableMemberAdapter.SelectableMemberViewHolder> {

    private List<HLUserGeneric> members;
    private ShareCallback listener;
    private boolean selectionEnabled;
    /**
     * Ids to drop in removeExcluded; when this is null, nothing is removed there.
     */
    private ArrayList<String> excludedIds;

    public SelectableMemberAdapter(List<HLUserGeneric> items, boolean selectionEnabled, ArrayList<String> excludedIds, ShareCallback listener) {
        this.members = items;
        this.selectionEnabled = selectionEnabled;
        this.listener = listener;
        this.excludedIds = excludedIds;
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableMemberViewHolder contactViewHolder, final int position) {
        contactViewHolder.bind(members.get(position), selectionEnabled);
    }

    @Override
    public long getItemId(int position) {
        if (members.get(position) != null) {
            return members.get(position).hashCode();
        } else {
            return super.getItemId(position);
        }
    }

    @NonNull
    @Override
    public SelectableMemberViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new SelectableMemberViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_circle_member, viewGroup, false), listener);
    }

    /**
     * Builds the kept users into a new list, then writes them back into the same list object, so
     * the caller's list, held by reference, changes too.
     */
    public void removeExcluded() {
        List<HLUserGeneric> kept = new ArrayList<>();
        int startPosition = -1;
        for (int i = 0; i < members.size(); i++) {
            final HLUserGeneric user = members.get(i);

            // Once excludedIds is set, null users and users without a valid id are dropped along
            // with the listed ids.
            if (excludedIds != null &&
                    (user == null || !AppUtils.isStringValid(user.getId()) || excludedIds.contains(user.getId()))) {
                // Only the index of the last dropped user survives the loop. For [a, b, c, d] with
                // b and d excluded, kept is [a, c] and startPosition is 3.
                startPosition = i;
                continue;
            }

            kept.add(user);
        }

        members.clear();
        members.addAll(kept);

        // One notifyItemRemoved is sent for that index no matter how many users were dropped, and
        // none is sent when nothing was dropped.
        if (startPosition > -1) {
            notifyItemRemoved(startPosition);
        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    static class SelectableMemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView imageView;
        private final TextView nameText;
        private final View checkmark;
        private final ShareCallback listener;

        private HLUserGeneric member;

        SelectableMemberViewHolder(@NonNull View itemView, ShareCallback listener) {
            super(itemView);

            imageView = itemView.findViewById(R.id.profile_picture);
            nameText = itemView.findViewById(R.id.name);
            checkmark = itemView.findViewById(R.id.check);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onSelected(member);
        }

        private void bind(HLUserGeneric item, boolean checkEnable) {
            if (item == null) {
                return;
            }

            this.member = item;

            if (AppUtils.isStringValid(item.getAvatarURL())) {
                ImageLoader.loadImage(imageView.getContext(), item.getAvatarURL(), imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_profile_placeholder);
            }

            nameText.setText(item.getCompleteName());
            // Activated is the reverse of the flag: with selection enabled, the check mark is not
            // activated.
            checkmark.setActivated(!checkEnable);
        }
    }
}
