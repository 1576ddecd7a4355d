/*
 * Parcelable holder for captcha state, so the typed code and the fetched image survive being
 * passed between screens.
 */
package app.booking.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The captcha of the older UBus web form: where its image is loaded from, the loaded image, and
 * the code the user typed (posted as CheckNum). Parceled in declaration order.
 */
public class PhotoItem implements Parcelable {
    public String imageUrl;
    public Bitmap captchaImage;
    public String captchaCode;

    public PhotoItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageUrl);
        // writeParcelable and readParcelable with Bitmap's loader are a matched pair; a null image
        // round-trips as null, so the image may stay unset until it is loaded.
        dest.writeParcelable(this.captchaImage, flags);
        dest.writeString(this.captchaCode);
    }

    protected PhotoItem(Parcel in) {
        // Fields are read back in exactly the order writeToParcel wrote them.
        this.imageUrl = in.readString();
        this.captchaImage = in.readParcelable(Bitmap.class.getClassLoader());
        this.captchaCode = in.readString();
    }

    public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
        public PhotoItem createFromParcel(Parcel source) {
            return new PhotoItem(source);
        }

        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };
}
