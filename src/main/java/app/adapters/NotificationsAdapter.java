/*
 * Shows notifications in two row styles: plain ones, and requests that can be allowed or denied.
 * getItemViewType returns 1 for a request and 0 otherwise, and onCreateViewHolder inflates the
 * request layout only for 1. Each holder binds avatar, name, text, type icon, timestamp and read
 * shading, and for a request shows either the action buttons or a result line, depending on its
 * status. Row, allow and deny taps go to the listener set through setListener, which must be set
 * before any row is tapped; avatar taps are ignored.
 */
package app.adapters;

import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.fensaria.highlanders_app.models.InteractionPost;
import rs.fensaria.highlanders_app.models.Notification;
import rs.fensaria.highlanders_app.models.enums.ActionTypeEnum;
import rs.fensaria.highlanders_app.models.enums.NotificationTypeEnum;
import rs.fensaria.highlanders_app.models.enums.RequestsStatusEnum;
import rs.fensaria.highlanders_app.utility.AppUtils;
import rs.fensaria.highlanders_app.utility.Logger;
import rs.fensaria.highlanders_app.utility.image.ImageLoader;

import us.highlanders.app.R;

/**
 * RecyclerView.Adapter.
 * Adapter class used to provide a list of notifications to RecyclerView.
 */

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    /**
     * Log tag used when an icon lookup throws.
     */
    public static final String TAG = NotificationsAdapter.class.getName();

    private List<Notification> notifications;
    /**
     * Set only through setListener; the constructor leaves it null.
     */
    private OnNotificationActionListener listener;

    public NotificationsAdapter(List<Notification> notifications) {
        this.notifications = notifications;

        // typeface
        StyleSpan boldStyleSpan = new StyleSpan(Typeface.BOLD);
    }

    @Override
    public long getItemId(int position) {
       // Falls back to RecyclerView's default id when the list is null or empty.
       return notifications != null && !notifications.isEmpty() ?
               notifications.get(position).hashCode() :
               super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
       if (notifications != null && !notifications.isEmpty()) {
           Notification notification = notifications.get(position);

           if (notification != null) {
               // 1 marks a request row, and onCreateViewHolder reads the same value to choose the
               // request layout.
               return notification.isRequest() ? 1 : 0;
           }
       }

       // Null items get the default type 0 and so the plain layout.
       return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // Binding is skipped for a null or empty list, leaving a recycled row as it was.
        if (notifications != null && !notifications.isEmpty()) {
            holder.bindNotification(notifications.get(position));
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1, including the default 0, inflates the plain notification layout.
        int layout = viewType == 1 ? R.layout.item_notification_request : R.layout.item_notification;
        View v = LayoutInflater.
                from(parent.getContext()).
                inflate(layout, parent, false);
        return new NotificationViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public void setListener(OnNotificationActionListener listener) {
        this.listener = listener;
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final View itemView;
        private final ImageView avatarView;
        private final TextView nameView;
        private final TextView textView;
        private final TextView stampView;
        private final ImageView iconView;
        /**
         * The buttons are null-checked because the plain layout may lack them; actionButtons and
         * resultView are touched only for request notifications.
         */
        private final View actionButtons;
        private final TextView resultView;

        private Notification notification;

        NotificationViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            avatarView = itemView.findViewById(R.id.profile_picture);
            nameView = itemView.findViewById(R.id.notification_name);
            textView = itemView.findViewById(R.id.notification_text);
            stampView = itemView.findViewById(R.id.notification_stamp);
            iconView = itemView.findViewById(R.id.notification_icon);

            // request views
            actionButtons = itemView.findViewById(R.id.notification_action_btns);
            View btnAllow = itemView.findViewById(R.id.btn_allow);
            View btnDeny = itemView.findViewById(R.id.btn_deny);
            resultView = itemView.findViewById(R.id.notification_action_result);

            // Giving the avatar a click listener makes it consume its own taps, which the
            // profile_picture case then ignores, so avatar taps never reach the row's default
            // case.
            avatarView.setOnClickListener(this);
            if (btnAllow != null) {
                btnAllow.setOnClickListener(this);
            }
            if (btnDeny != null) {
                btnDeny.setOnClickListener(this);
            }
        }

        /**
         * Binds notification to the view.
         * @param notification to bind
         */
        protected void bindNotification(Notification notification) {
            if (notification == null) {
                return;
            }

            // set notification
            this.notification = notification;

            // set background and listener
            itemView.setBackgroundColor(AppUtils.getColor(itemView.getContext(), notification.isRead() ? R.color.white : R.color.divider_on_white));
            // Read notifications get a white background and unread ones the divider colour; row
            // taps land in the default case of onClick.
            itemView.setOnClickListener(this);

            // set avatar
            if (AppUtils.isStringValid(notification.getAvatarURL())) {
                ImageLoader.loadAvatar(avatarView.getContext(), notification.getAvatarURL(), avatarView);
            } else {
                avatarView.setImageResource(R.drawable.ic_profile_placeholder);
            }

            // set name and text
            nameView.setText(notification.getName());
            // replaceAll takes a regex: the Java literal "\\\\n" is the pattern \\n, which matches
            // a backslash followed by n, so escaped newlines that arrive as text are removed,
            // while real line breaks are kept.
            textView.setText(notification.getText().replaceAll("\\\\n", "").trim());

            // set icon based on notification type
            try {
                // If the lookup throws IllegalArgumentException, the error is logged and the icon
                // keeps whatever a recycled row showed.
                iconView.setImageResource(NotificationTypeEnum.getNotificationIcon(notification.getType()));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage(), e);
            }

            // timestamp
            stampView.setText(InteractionPost.getTimeStamp(stampView.getResources(), notification.getDate()));

            // manage request
            if (notification.isRequest()) {
                // Only PENDING requests show the buttons; every other status shows the result line
                // instead.
                boolean showAction = notification.getStatus() == RequestsStatusEnum.PENDING;
                actionButtons.setVisibility(showAction ? View.VISIBLE : View.GONE);
                resultView.setVisibility(showAction ? View.GONE : View.VISIBLE);

                String actionResult;

                if (notification.getStatus() == RequestsStatusEnum.AUTHORIZED) {
                    actionResult = resultView.getContext().getString(R.string.action_request_authorized);
                } else if (notification.getStatus() == RequestsStatusEnum.DECLINED) {
                    actionResult = resultView.getContext().getString(R.string.action_request_denied);
                } else {
                    // Statuses other than AUTHORIZED and DECLINED, PENDING included, get an empty
                    // string, so the hidden result line is still filled with formatted text.
                    actionResult = "";
                }

                // The status word is inserted into the notification_action_result format string.
                // Plain rows skip this whole block.
                resultView.setText(resultView.getContext().getString(R.string.notification_action_result, actionResult));
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_allow: {
                    // Selection is set on the tapped button itself, and bindNotification never
                    // resets it.
                    v.setSelected(true);
                    listener.onNotificationActionClick(notification, ActionTypeEnum.ALLOW, v);
                    break;
                }
                case R.id.btn_deny: {
                    v.setSelected(true);
                    listener.onNotificationActionClick(notification, ActionTypeEnum.DENY, v);
                    break;
                }
                case R.id.profile_picture:
                    // avatar clicks are ignored
                    break;
                // Reached by taps on the row itself, since only the row, the avatar and the two
                // buttons register this listener.
                default:
                    listener.onNotificationClick(notification);
                    break;
            }
        }
    }

    /**
     * Interface definition for action callbacks.
     */

    public interface OnNotificationActionListener {
        void onNotificationClick(Notification notification);
        /**
         * button is the tapped allow or deny view, already marked selected.
         */
        void onNotificationActionClick(Notification notification, ActionTypeEnum action, View button);
    }
}
