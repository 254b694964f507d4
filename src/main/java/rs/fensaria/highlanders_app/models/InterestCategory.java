/*
 * Models a category of interests that is stored in Realm and parsed from server JSON with Gson. It
 * holds the interests loaded so far and a flag telling whether more remain. Categories are ordered
 * by their server sort order through a shared comparator, and the display name can be replaced
 * after parsing.
 */
package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import org.json.JSONObject;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A category of interests, with (a page of) its interests.
 */
public class InterestCategory extends RealmObject {

    public static final Comparator<InterestCategory> CategorySortOrderComparator = new Comparator<InterestCategory>() {
        @Override
        public int compare(InterestCategory a, InterestCategory b) {
            // Integer.compare avoids the overflow that subtracting one sort order from the other
            // could cause. For example, sort orders 2 and 5 give a negative result, so 2 comes
            // first.
            return Integer.compare(a.sortOrder, b.sortOrder);
        }
    };

    @SerializedName("_id")
    private String categoryID;
    private String name;
    private String nameToDisplay;
    private int sortOrder;
    /** More interests than these are in the category. */
    private boolean moreData;
    /**
     * Empty rather than null when the JSON has no interests key, so callers can iterate it without
     * a check.
     */
    private RealmList<Interest> interests = new RealmList<>();

    public InterestCategory deserializeToClass(JSONObject json) {
        // Returns a new object built from the JSON text; this instance is left as it is.
        return new Gson().fromJson(json.toString(), InterestCategory.class);
    }

    public String getCategoryID() {
        return categoryID;
    }

    public String getName() {
        return name;
    }

    public String getNameToDisplay() {
        return nameToDisplay;
    }

    public void setNameToDisplay(String nameToDisplay) {
        this.nameToDisplay = nameToDisplay;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    public RealmList<Interest> getInterests() {
        return interests;
    }
}
