/*
 * Shows each circle as a titled card whose members fill a four-column grid of avatar-and-name
 * cells, with an optional view-more link and an empty-state text. onBindViewHolder hands the
 * circle to its holder. bind sets the header, copies the users into the holder's own members list,
 * sizes the grid and calls addMemberViews. addMemberViews rebuilds the cells and pads the last row
 * with invisible placeholders. Member and view-more clicks go to a CircleListener, which also
 * supplies the current user so that a tap on one's own cell is reported as ME.
 */
package app.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_home.profile.ProfileNavigation;
import rs.fensaria.highlanders_app.models.HLCircle;
import rs.fensaria.highlanders_app.models.HLUser;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

public class CircleAdapter extends RecyclerView.Adapter<CircleAdapter.CircleViewHolder> {

    /**
     * Held by reference, so the adapter shows the caller's own list rather than a copy of it.
     */
    private List<HLCircle> circles;
    /**
     * Shared by the adapter and every holder. Click handlers read it at the moment of the click,
     * not when the holder is created.
     */
    private CircleListener circleListener;

    public CircleAdapter(List<HLCircle> items, CircleListener listener) {
        circles = items;
        circleListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // The id is the circle's hashCode widened to long; a null entry here throws.
        return circles.get(position).hashCode();
    }

    @Override
    public void onBindViewHolder(@NonNull CircleViewHolder circleViewHolder, final int position) {
        circleViewHolder.bind(circles.get(position));
    }

    @NonNull
    @Override
    public CircleViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new CircleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_profile_circle, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return circles.size();
    }

    /**
     * Non-static so that its click handlers can read and replace the adapter's circleListener.
     */
    class CircleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView nameText;
        private final GridLayout gridView;
        private final TextView noResultText;
        private final TextView viewMoreText;

        private HLCircle circle;
        /**
         * Holds the users of the circle bound last. It is cleared and refilled on each bind, so a
         * recycled holder keeps no members of an earlier circle.
         */
        private List<HLUserGeneric> members = new ArrayList<>();

        CircleViewHolder(@NonNull View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.circle_name);

            gridView = itemView.findViewById(R.id.grid_view);
            // The column count of four drives both the row count computed in bind and the number
            // of placeholders added in addMemberViews.
            gridView.setColumnCount(4);
            gridView.setOrientation(GridLayout.HORIZONTAL);

            noResultText = itemView.findViewById(R.id.no_result);
            viewMoreText = itemView.findViewById(R.id.view_more);
            viewMoreText.setOnClickListener(this);

            // This replaces the adapter-wide listener, not only this holder's. Once a holder is
            // created in such a context, every holder reports to that context.
            if (AppUtils.isContextValid(itemView.getContext()) && itemView.getContext() instanceof CircleListener) {
                circleListener = (CircleListener) itemView.getContext();
            }
        }

        @Override
        public void onClick(View v) {
            if (circleListener != null && v.getId() == R.id.view_more) {
                // Passes the bound circle's name, so bind must have run with a non-null circle
                // before the link can be tapped safely.
                circleListener.onViewMore(circle.getName());
            }
        }

        // invisible cell that fills up the last row of the grid
        private void addPlaceholder(Context context) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_profile_circle_member_grid, gridView, false);
            if (view == null) {
                return;
            }
            GridLayout.LayoutParams params  = (GridLayout.LayoutParams) view.getLayoutParams();
            // Fill gravity with a column weight of 1 gives the placeholder the same width as a
            // member cell. This keeps the cells of a short last row aligned with the rows above.
            params.setGravity(Gravity.FILL_HORIZONTAL);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            view.setLayoutParams(params);
            view.setVisibility(View.INVISIBLE);
            gridView.addView(view);
        }

        private void addMemberViews(int lastRowCount) {
            // A null or empty list returns before the grid is cleared, leaving any existing cells
            // in place.
            if (members == null || members.isEmpty()) {
                return;
            }

            // A recycled holder still has the previous circle's cells, so all of them are removed
            // before the new ones are added.
            gridView.removeAllViews();

            for (final HLUserGeneric member : members) {
                final View view = LayoutInflater.from(gridView.getContext()).inflate(R.layout.item_profile_circle_member_grid, gridView, false);
                if (view == null) {
                    continue;
                }
                GridLayout.LayoutParams params  = (GridLayout.LayoutParams) view.getLayoutParams();
                params.setGravity(Gravity.FILL_HORIZONTAL);
                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                view.setLayoutParams(params);

                ImageView avatarView = view.findViewById(R.id.profile_picture);

                // A null member still gets a cell, but with no image or name. Its null tag then
                // makes its click do nothing.
                if (member != null) {
                    ImageLoader.loadImage(gridView.getContext(), member.getAvatarURL(), avatarView);

                    ((TextView)view.findViewById(R.id.member_name)).setText(member.getCompleteName());
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The member is read from the tag set below instead of being captured, so
                        // the click acts on whatever tag the view holds at that moment.
                        if (view.getTag() instanceof HLUserGeneric) {
                            HLUserGeneric user = (HLUserGeneric) view.getTag();

                            ProfileNavigation.RelationType relationType = ProfileNavigation.RelationType.NOT_FRIEND;
                            // Matching the current user's id marks a tap on one's own cell as ME;
                            // every other member is sent as NOT_FRIEND.
                            if (circleListener.getCurrentUser().getId().equals(user.getId())) {
                                relationType = ProfileNavigation.RelationType.ME;
                            }

                            circleListener.onMemberClick(relationType, user.getId());
                        }
                    }
                });
                view.setTag(member);

                gridView.addView(view);
            }

            // Example with 6 members in 4 columns: lastRowCount is 2, so 4 - 2 = 2 invisible
            // placeholders complete the second row. With 8 members it is 0 and no placeholders are
            // added.
            if (lastRowCount > 0) {
                for (int i = 0; i < (gridView.getColumnCount() - lastRowCount); i++) {
                    addPlaceholder(gridView.getContext());
                }
            }
        }

        protected void bind(HLCircle item) {
            // A null circle returns at once, leaving the holder showing whatever it was bound to
            // last.
            if (item == null) {
                return;
            }

            this.circle = item;

            nameText.setText(item.getNameToDisplay());

            if (item.hasMoreData()) {
                viewMoreText.setVisibility(View.VISIBLE);
                viewMoreText.setText(AppUtils.fromHtml(itemView.getResources().getString(R.string.view_more)));
            } else {
                viewMoreText.setVisibility(View.GONE);
            }

            List<HLUserGeneric> dataItems = item.getUsers();

            if (dataItems.isEmpty()) {
                gridView.setVisibility(View.GONE);

                noResultText.setText(R.string.no_member_in_circle);
                noResultText.setVisibility(View.VISIBLE);
            } else {
                gridView.setVisibility(View.VISIBLE);
                noResultText.setVisibility(View.GONE);

                members.clear();
                members.addAll(dataItems);

                // The row count is the number of full rows, plus one when a partial row exists.
                // For example, 6 members in 4 columns gives 6 / 4 + 1 = 2 rows, and 8 members
                // gives exactly 2.
                int lastRowCount = (members.size() % gridView.getColumnCount());
                gridView.setRowCount(lastRowCount > 0 ? ((dataItems.size() / gridView.getColumnCount()) + 1) : dataItems.size() / gridView.getColumnCount());

                addMemberViews(lastRowCount);
            }
        }
    }

    /**
     * The host implements this to open a member's profile, to open the full circle by its name,
     * and to supply the current user for the ME check.
     */
    public interface CircleListener {
        void onMemberClick(ProfileNavigation.RelationType relType, String userId);
        void onViewMore(String name);
        HLUser getCurrentUser();
    }
}
