package rs.fensaria.highlanders_app.models.enums;

/**
 * Block or unblock another user.
 */
public enum UnBlockUserEnum {
    /**
     * The two opposite actions; this enum has no neutral value.
     */
    BLOCK,
    UNBLOCK
}
