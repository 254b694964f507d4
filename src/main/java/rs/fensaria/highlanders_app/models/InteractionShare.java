package rs.fensaria.highlanders_app.models;

/**
 * A share of a post by a user.
 */
public class InteractionShare extends InteractionPost {
}
