package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The booker of an order, as the saved user gives it: name, ID number, mobile and ticket (pickup)
 * number; returnDate is copied from a saved record.
 * Five strings parceled in declaration order. writeString and readString carry null as null, so
 * unset details round-trip as null.
 */
public class BookingDetails implements Parcelable {
    public String userName;
    public String userId;
    public String userMobile;
    public String returnDate;
    public String ticketNumber;

    public BookingDetails() {
        this.userName = null;
        this.userId = null;
        this.userMobile = null;
        this.returnDate = null;
        this.ticketNumber = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.userName);
        dest.writeString(this.userId);
        dest.writeString(this.userMobile);
        dest.writeString(this.returnDate);
        dest.writeString(this.ticketNumber);
    }

    /**
     * Must read the strings in the same order writeToParcel wrote them. Any change to one side
     * needs the same change to the other.
     */
    protected BookingDetails(Parcel in) {

        this.userName = in.readString();
        this.userId = in.readString();
        this.userMobile = in.readString();
        this.returnDate = in.readString();
        this.ticketNumber = in.readString();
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
