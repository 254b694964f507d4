package rs.fensaria.highlanders_app.models.enums;

/**
 * What a contacts search looks in: the user's inner circle or the interests.
 */
public enum SearchTypeEnum {
    /**
     * One constant for each scope; this enum offers no conversion from strings.
     */
    INNER_CIRCLE,
    INTERESTS
}
