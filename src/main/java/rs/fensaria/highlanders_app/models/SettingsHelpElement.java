/*
 * Models a help entry that is parsed from server JSON with Gson and is Serializable. Its HTML text
 * is turned into styled text for display, and its name also serves as its string form.
 */
package rs.fensaria.highlanders_app.models;

import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A help page or entry; a new one stands for the root of the help.
 */
public class SettingsHelpElement implements Serializable {

    @SerializedName("_id")
    private String id;
    private String name;
    private String title;
    /** HTML, links included. */
    private String text;

    public SettingsHelpElement deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), SettingsHelpElement.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public CharSequence getTextToShow() {
        // Html.fromHtml with FROM_HTML_MODE_LEGACY needs API level 24 or higher. A null text gives
        // null, not empty styled text.
        return text != null ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : null;
    }

    @Override
    public String toString() {
        // Returns the name, so any list that shows elements through toString displays it. Gives
        // null when the JSON had no name.
        return name;
    }
}
