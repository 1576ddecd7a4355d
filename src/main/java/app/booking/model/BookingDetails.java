package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Five strings parceled in declaration order. writeString and readString carry null as null, so
 * unset details round-trip as null.
 */
public class BookingDetails implements Parcelable {
    public String detailOne;
    public String detailTwo;
    public String detailThree;
    public String detailFour;
    public String detailFive;

    public BookingDetails() {
        this.detailOne = null;
        this.detailTwo = null;
        this.detailThree = null;
        this.detailFour = null;
        this.detailFive = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.detailOne);
        dest.writeString(this.detailTwo);
        dest.writeString(this.detailThree);
        dest.writeString(this.detailFour);
        dest.writeString(this.detailFive);
    }

    /**
     * Must read the strings in the same order writeToParcel wrote them. Any change to one side
     * needs the same change to the other.
     */
    protected BookingDetails(Parcel in) {

        this.detailOne = in.readString();
        this.detailTwo = in.readString();
        this.detailThree = in.readString();
        this.detailFour = in.readString();
        this.detailFive = in.readString();
    }

    public static final Parcelable.Creator<BookingDetails> CREATOR = new Parcelable.Creator<BookingDetails>() {

        public BookingDetails createFromParcel(Parcel source) {
            return new BookingDetails(source);
        }

        public BookingDetails[] newArray(int size) {
            return new BookingDetails[size];
        }
    };
}
