package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.helpers.CreatePostHelper;
import rs.fensaria.highlanders_app.activities_and_fragments.activities_create_post.listeners.CreatePostListener;
import rs.fensaria.highlanders_app.models.HLUserGeneric;
import rs.fensaria.highlanders_app.models.Interest;
import rs.fensaria.highlanders_app.models.Tag;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * The {@link RecyclerView.Adapter} to be used with the layouts of all lists containing tags of
 * {@link HLUserGeneric}, {@link Interest}, ...
 */
public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The interface to use to notify that one of the items has been tapped, from a {@link RecyclerView} using this adapter.
     */
    public interface TagSelectionCallback extends ShareCallback {

        /**
         * The method to notify that an item has been tapped on.
         *
         * @param item The object which has been selected.
         * @param initiativeMode true if the initiative mode is enabled
         */
        void onTagSelected(Object item, boolean initiativeMode);

    }

    /**
     * The {@link List} containing objects to be displayed here.
     */
    private List<Object> items;

    /**
     * The interface to use to notify that one of the items has been tapped, from a {@link RecyclerView} using this adapter.
     */
    private ShareCallback callback;

    /**
     * A reference to the callback, if it implements {@link CreatePostListener}.
     */
    private CreatePostListener createPostListener;

    /**
     * Instruct whether the layout handled by the {@link TagAdapter} should be for the full list visualization.
     */
    private boolean fullLayout = false;

    /**
     * Instruct whether the modality of the initiative filtering is enabled or not.
     */
    private static boolean initiativeMode;

    /**
     * Constructor.
     *
     * @param items The {@link List} containing objects to be displayed.
     * @param callback The interface to use to notify that one of the items has been tapped, from a {@link RecyclerView} using this adapter.
     */
    public TagAdapter(List<Object> items, ShareCallback callback) {

        // The callback doubles as the selection source when it also implements CreatePostListener.
        this.items = items;
        this.callback = callback;

        if (this.callback instanceof CreatePostListener) {
            this.createPostListener = (CreatePostListener) this.callback;
        }
    }

    /**
     * Constructor.
     *
     * @param items The {@link List} containing objects to be displayed.
     * @param callback The interface to use to notify that one of the items has been tapped, from a {@link RecyclerView} using this adapter.
     * @param initiativeMode Instruct whether the modality of the initiative filtering is enabled or not.
     */
    public TagAdapter(List<Object> items, ShareCallback callback, boolean initiativeMode) {

        this.items = items;
        this.callback = callback;
        // The mode is static, so setting it here changes every TagAdapter instance and holder.
        TagAdapter.initiativeMode = initiativeMode;

        if (this.callback instanceof CreatePostListener) {

            this.createPostListener = (CreatePostListener) this.callback;
        }
    }

    /**
     * Constructor.
     *
     * @param items The {@link List} containing objects to be displayed.
     * @param callback The interface to use to notify that one of the items has been tapped, from a {@link RecyclerView} using this adapter.
     * @param fullLayout Instruct whether the layout handled by the {@link TagAdapter} should be for the full list visualization.
     * @param initiativeMode Instruct whether the modality of the initiative filtering is enabled or not.
     */
    public TagAdapter(List<Object> items, ShareCallback callback, boolean fullLayout, boolean initiativeMode) {

        this.items = items;
        this.callback = callback;
        // This constructor never uses a CreatePostListener, so its rows show no selection and
        // toggle nothing.
        this.createPostListener = null;

        this.fullLayout = fullLayout;

        TagAdapter.initiativeMode = initiativeMode;
    }

    @Override
    public int getItemViewType(int position) {

        // Users and interests share type 0, tags use 2 and View items use 3 as spacers.
        Object item = items.get(position);

        if (item != null) {

            if (item instanceof HLUserGeneric || item instanceof Interest) {

                return 0;
            } else if (item instanceof Tag) {

                return 2;
            } else if (item instanceof View) {

                return 3;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public long getItemId(int position) {

        Object item = items.get(position);

        // The id comes from the item's hash code, so it changes if the item's hashed fields
        // change.
        return item != null ? item.hashCode() : super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Types other than 0, 2 and 3 fall through to the user and interest layout.
        if (viewType != 0) {

            if (viewType != 2) {

                if (viewType != 3) {

                    return new TagItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_user_interest, parent, false), callback, createPostListener, fullLayout);
                } else {

                    return new SpacerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_divider_search_tag_item, parent, false));
                }
            } else {

                // Tags use the full or compact search layout, chosen by fullLayout.
                return new TagItemHolder(LayoutInflater.from(parent.getContext()).inflate(fullLayout ? R.layout.item_tag_search_full : R.layout.item_tag_search, parent, false), callback, createPostListener, fullLayout);
            }
        } else {

            return new TagItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_user_interest, parent, false), callback, createPostListener, fullLayout);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Object item = items.get(position);

        if (item != null) {

            // Spacer holders have no data to bind.
            if (holder instanceof TagItemHolder) {

                ((TagItemHolder) holder).bind(item);
            }
        }
    }

    /**
     * Sets whether the initiative mode should be enabled or not in the filtering logics of the
     * visualization of list elements for this {@link TagAdapter}.
     * @param mode true if the initiative modality should be set to true, false otherwise
     */
    public static void setInitiativeMode(boolean mode) {

        // Changes the mode for every adapter and holder, since the field is static.
        initiativeMode = mode;
    }


    static class TagItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Reference to the tapped view.
         */
        final View itemView;

        /**
         * Reference to the overlay view signaling selection of the tag item.
         */
        final View selectionOverlay;

        /**
         * The {@link ImageView} for showing a pic of the user or the interest item.
         */
        final ImageView pictureView;

        /**
         * The {@link CreatePostListener} for communicating to the class hosting this adapter that an item has been selected.
         */
        CreatePostListener createListener;

        /**
         * The interface to use to notify that one of the items has been tapped, from a {@link RecyclerView} using this adapter.
         */
        ShareCallback callback;

        /**
         * The generic object bound to this holder.
         */
        Object item;

        /**
         * The {@link TextView} containing the name of the tapped tag, if needed
         */
        final TextView nameView;

        /**
         * Constructor.
         *
         * @param itemView
         * @param callback
         * @param listener
         * @param fullLayout
         */
        TagItemHolder(View itemView, ShareCallback callback, CreatePostListener listener, boolean fullLayout) {

            super(itemView);

            this.itemView = itemView;

            selectionOverlay = itemView.findViewById(R.id.selection_overlay);

            nameView = (TextView) itemView.findViewById(R.id.name);

            pictureView = (ImageView) this.itemView.findViewById(R.id.profile_picture);

            this.itemView.setOnClickListener(this);

            this.callback = callback;
            // In full layout the listener is dropped, so the rows show no selection and do not
            // toggle it.
            this.createListener = fullLayout ? null : listener;
        }

        /**
         * Updates the selection status of the tag item accordingly.
         *
         * @param status
         * @param overlayResource
         * @param itemView
         */
        void updateSelection(boolean status, int overlayResource, View itemView) {

            // Layouts without an overlay show selection through the item view's selected state.
            if (selectionOverlay != null) {

                if (status) {

                    selectionOverlay.setBackgroundResource(overlayResource);
                }

                selectionOverlay.setVisibility(status ? View.VISIBLE : View.GONE);
            } else {

                itemView.setSelected(status);
            }
        }

        /**
         * Binds data to the views in the current {@link TagItemHolder}.
         *
         * @param data The object containing data to be used for binding views.
         */
        void bind(Object data) {

            item = data;

            // Empty values stand for items that are not a user, interest or tag; an empty picture
            // URL shows the placeholder.
            String id = "";
            String pic = "";

            if (item instanceof HLUserGeneric) {

                HLUserGeneric user = (HLUserGeneric) data;
                id = user.getId();
                pic = user.getAvatarURL();
            } else if (item instanceof Interest) {

                Interest interest = (Interest) item;
                id = interest.getId();
                pic = interest.getAvatarURL();
            } else if (item instanceof Tag) {

                Tag tag = (Tag) item;
                id = tag.getId();
                pic = tag.getUserUrl();

                if (nameView != null) {

                    nameView.setText(tag.getUserName());
                }
            }

            // load profile picture, if any
            if (AppUtils.isStringValid(pic)) {

                ImageLoader.loadAvatar(pictureView.getContext(), pic, pictureView);
            } else {

                pictureView.setImageResource(R.drawable.ic_profile_placeholder);
            }

            // if the communication interface is set, then reflect current selection
            if (createListener != null) {

                // returns the selection status and the overlay resource for this item, if any
                Object[] selectedItems = createListener.getSelectionState(id, initiativeMode);

                // With no state from the listener the item shows as unselected with the orange
                // overlay.
                boolean isSelected = false;
                int overlay = R.drawable.shape_circle_orange_alpha;

                if (selectedItems != null) {

                    // The state array holds a Boolean at index 0 and an optional Integer drawable
                    // id at index 1.
                    isSelected = (Boolean) selectedItems[0];

                    if (selectedItems[1] != null) {

                        overlay = (Integer) selectedItems[1];
                    }
                }

                updateSelection(isSelected, overlay, itemView);
            }
        }

        @Override
        public void onClick(View v) {

            // if the listener for communicating with the hosting activity is set, then toggle item selection
            if (createListener != null) {

                // The new state is the opposite of what is shown now: a hidden overlay or an
                // unselected view means select.
                boolean status = selectionOverlay != null ? selectionOverlay.getVisibility() == View.GONE : !v.isSelected();

                if (createListener instanceof CreatePostHelper) {

                    // selecting an item while in initiative mode
                    if (((CreatePostHelper) createListener).getHost() != null &&
                            status &&
                            ((CreatePostHelper) createListener).getHost().isReady() &&
                            initiativeMode) {

                        ((CreatePostHelper) createListener).getHost().getActivity().showAlert(R.string.error_cpost_initiative_recipient);

                        // Returning early skips both the visual toggle and the callback, so
                        // nothing changes.
                        return;
                    }

                    // deselecting an item while not in initiative mode
                    else if (!status &&
                            !initiativeMode &&
                            item != null &&
                            ((CreatePostHelper) createListener).getHost() != null &&
                            ((CreatePostHelper) createListener).getHost().isReady()) {

                        // Only user, interest and tag items have an id to check; any other item
                        // yields null and skips the lock check.
                        String id = item instanceof HLUserGeneric ?
                                ((HLUserGeneric) item).getId()
                                : item instanceof Interest ?
                                ((Interest) item).getId()
                                : item instanceof Tag ?
                                ((Tag) item).getId()
                                : null;

                        if (id != null && ((CreatePostHelper) createListener).getHost().isRecipientLocked(id)) {

                            ((CreatePostHelper) createListener).getHost().getActivity().showAlert(R.string.error_cpost_initiative_recipient_remove);

                            // A locked recipient cannot be removed; the early return keeps the
                            // selection and sends no callback.
                            return;
                        }
                    }
                }

                updateSelection(status, R.drawable.shape_circle_orange_alpha, v);
            }

            // notify the relative callback about selection of the item.
            if (callback instanceof TagSelectionCallback) {

                ((TagSelectionCallback) callback).onTagSelected(item, initiativeMode);
            } else {

                // The plain callback gets the item without the initiative mode and has no null
                // check.
                callback.onSelected(item);
            }
        }

    }

    static class SpacerHolder extends RecyclerView.ViewHolder {

        public SpacerHolder(View itemView) {

            super(itemView);
        }
    }

}
