package rs.fensaria.highlanders_app.models.enums;

import android.content.res.Resources;

import androidx.core.content.res.ResourcesCompat;

import us.highlanders.app.R;

/**
 * Colors of text posts (memories), named by the server as the constants are.
 */
public enum MemoryColorEnum {
    WHITE(R.color.white),
    BLACK(R.color.black),
    ORANGE(R.color.colorAccent),
    GRAY(R.color.gray);

    private final int colorRes;

    MemoryColorEnum(int colorRes) {
        this.colorRes = colorRes;
    }

    /**
     * @return the color named by the string; an unknown or missing name gives black
     */
    public static int getColor(Resources resources, String name) {
        MemoryColorEnum color = BLACK;
        for (MemoryColorEnum value : values())
            if (value.name().equalsIgnoreCase(name)) color = value;
        // With a null theme the color is resolved without any theme attributes.
        return ResourcesCompat.getColor(resources, color.colorRes, null);
    }
}
