// Stand-in for Realm's io.realm package (in-memory, no persistence): the sort order of queries and results.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
