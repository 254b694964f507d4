package rs.fensaria.highlanders_app.activities_and_fragments.activities_home.global_search;

/**
 * Interface to mark search related activities
 */
public interface GlobalSearchMarker {}
