package rs.fensaria.highlanders_app.models.enums;

/**
 * Answers the user gives: yes/no to a help element, allow/deny to a notification request.
 */
public enum ActionTypeEnum {
    YES,
    NO,
    ALLOW,
    DENY;

    /**
     * @return the given positive action for true, its negative (NO for YES, DENY for ALLOW) for false
     */
    public static ActionTypeEnum convertBooleanToEnum(boolean value, ActionTypeEnum positive) {
        if (value) return positive;
        // Any positive but ALLOW gives NO for false, even when DENY or NO itself is passed as
        // positive.
        return positive == ALLOW ? DENY : NO;
    }
}
