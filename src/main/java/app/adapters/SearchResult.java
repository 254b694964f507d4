/*
 * Holds one global search section: a title, plus a data type and a UI type parsed from strings. It
 * also holds a payload whose own sort order decides where the section sorts. compareTo and
 * hashCode both rest on that sort order, which only setPayload sets.
 */
package app.adapters;

import rs.fensaria.highlanders_app.models.InterestCategory;
import rs.fensaria.highlanders_app.models.PostList;
import rs.fensaria.highlanders_app.models.UsersBundle;
import rs.fensaria.highlanders_app.models.enums.GlobalSearchTypeEnum;
import rs.fensaria.highlanders_app.models.enums.GlobalSearchUITypeEnum;

/**
 * Contains the logic to store the searchResults items and make a
 * distinction between UI Type and actual Data type
 */

public class SearchResult implements Comparable<SearchResult> {

    private Object payload;
    /**
     * Stays 0 until setPayload receives a supported payload. For example, sections with orders 3
     * and 1 sort as 1 then 3.
     */
    private int sortOrder;
    private String title;
    private GlobalSearchTypeEnum type;
    private GlobalSearchUITypeEnum uiType;

    @Override
    public int compareTo(SearchResult searchResult) {
        return Integer.compare(sortOrder, searchResult.sortOrder);
    }

    public SearchResult() { }

    public GlobalSearchTypeEnum getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public GlobalSearchUITypeEnum getUiType() {
        return uiType;
    }

    public boolean isInterests() {
        return type == GlobalSearchTypeEnum.INTERESTS;
    }

    public boolean isStories() {
        return type == GlobalSearchTypeEnum.STORIES;
    }

    public boolean isUsers() {
        return type == GlobalSearchTypeEnum.USERS;
    }

    @Override
    public int hashCode() {
        // Derived only from sortOrder, so results that share a sort order hash alike.
        return String.valueOf(sortOrder).hashCode();
    }

    public SearchResult(String title, String type, String uiType) {
        this.title = title;
        this.type = GlobalSearchTypeEnum.toEnum(type);
        this.uiType = GlobalSearchUITypeEnum.toEnum(uiType);
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * Only PostList, InterestCategory and UsersBundle are accepted. Any other object, including
     * null, leaves both payload and sortOrder unchanged.
     */
    public void setPayload(Object payload) {
        if (payload instanceof PostList) {
            this.payload = payload;
            sortOrder = ((PostList)payload).getSortOrder();

        } else if (payload instanceof InterestCategory) {
            this.payload = payload;
            sortOrder = ((InterestCategory)payload).getSortOrder();

        } else if (payload instanceof UsersBundle) {
            this.payload = payload;
            sortOrder = ((UsersBundle)payload).getSortOrder();
        }
    }
}
