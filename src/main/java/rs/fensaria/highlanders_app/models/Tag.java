/*
 * Holds a tag that Gson fills from server JSON (keys _id, name, avatarURL, and interest under its
 * own field name), that Realm stores as an object, and that Android passes between components
 * through a Parcel.
 */
package rs.fensaria.highlanders_app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * A user or an interest tagged in a post.
 */
public class Tag extends RealmObject implements Parcelable {

    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private String userName;
    @SerializedName("avatarURL")
    private String userUrl;
    private boolean interest;

    public Tag() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    private Tag(Parcel in) {
        id = in.readString();
        userName = in.readString();
        userUrl = in.readString();
        interest = in.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public boolean isInterest() {
        return interest;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(userUrl);
        // The boolean travels as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (interest ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
