package rs.fensaria.highlanders_app.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A place where hearts can be redeemed, as cash or as a gift, at its rate of money per heart.
 */
public class MarketPlace implements Serializable {

    @SerializedName("_id")
    private String id;
    private String name;
    /** "@VALUE" in it stands for the money the user's hearts are worth here. */
    private String description = "";
    private String avatarURL;
    /** "cash" or "gift". */
    private String type;
    private double conversionRate;
    private String currency;
    /** The money the user's hearts are worth here. */
    private double moneyConverted;
    private boolean selected;

    public MarketPlace deserializeToClass(JSONObject json) {
        return new Gson().fromJson(json.toString(), MarketPlace.class);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public boolean isCash(Context context) {
        // Case matters: only the exact "cash" matches, and a null type gives false.
        return "cash".equals(type);
    }

    public String getReadableMoneyConverted() {
        // Two decimals in the device locale: 12.5 and "EUR" give "12.50 EUR", or "12,50 EUR" where
        // a comma separates decimals.
        return String.format(Locale.getDefault(), "%.2f %s", moneyConverted, currency);
    }

    /**
     * Check this before revertCurrentConversion, which divides by the rate.
     */
    public boolean isConversionValid() {
        return conversionRate > 0 && moneyConverted > 0;
    }

    /**
     * @return the hearts the given amount of money is worth here
     */
    public long revertCurrentConversion(double amount) {
        // For example, 10.0 at 0.02 per heart gives 500 hearts. A positive amount at a rate of 0
        // gives Long.MAX_VALUE.
        return Math.round(amount / conversionRate);
    }

    public boolean isSelected() {
        return selected;
    }
}
