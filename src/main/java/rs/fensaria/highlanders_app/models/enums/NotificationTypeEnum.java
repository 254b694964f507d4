package rs.fensaria.highlanders_app.models.enums;

import us.highlanders.app.R;

/**
 * Kinds of notifications, named by the server as the constants are, with the icon each shows.
 */
public enum NotificationTypeEnum {
    HEART(R.drawable.ic_heart_small),
    COMMENT(R.drawable.transition_comments),
    SHARE(R.drawable.transition_shares),
    FOLLOW(R.drawable.ic_bottomsheet_plus),
    CHAT(R.drawable.ic_notification_chat),
    REQUEST(R.drawable.ic_profile_placeholder);

    private final int iconRes;

    NotificationTypeEnum(int iconRes) {
        this.iconRes = iconRes;
    }

    /**
     * @throws IllegalArgumentException for an unknown type
     */
    public static int getNotificationIcon(String type) {
        // valueOf is case-sensitive. A null type throws NullPointerException rather than
        // IllegalArgumentException.
        return valueOf(type).iconRes;
    }
}
