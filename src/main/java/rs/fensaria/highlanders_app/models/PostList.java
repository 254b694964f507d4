package rs.fensaria.highlanders_app.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A named list of posts: a folder of a diary, or a group of global search results.
 */
public class PostList {

    private String name;
    private String nameToDisplay;
    private int sortOrder;
    /** More posts than these are in the list. */
    private boolean moreData;
    /**
     * Starts empty, so getPosts gives an empty list rather than null when the JSON has no posts.
     */
    private List<Post> posts = new ArrayList<>();

    /**
     * Returns a new list read from the JSON; this instance stays as it was.
     */
    public PostList deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), PostList.class);
    }

    public String getName() {
        return name;
    }

    public String getNameToDisplay() {
        return nameToDisplay;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public boolean hasMoreData() {
        return moreData;
    }

    public List<Post> getPosts() {
        return posts;
    }
}
