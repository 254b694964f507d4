package rs.fensaria.highlanders_app.models.enums;

/**
 * States of a request notification; the server names them as the constants are.
 */
public enum RequestsStatusEnum {
    /**
     * Gson matches the server's strings by constant name, and an unknown string leaves status
     * null.
     */
    PENDING,
    AUTHORIZED,
    DECLINED
}
