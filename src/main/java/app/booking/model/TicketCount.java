/*
 * Passes the ticket counts chosen on the order form between screens. Every count starts at 0, and
 * the class computes nothing, so the totals are whatever the form stored.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Tickets asked for on the order form. adultCount and childCount are the full-fare and half-fare
 * tickets; kBusTotal and uBusTotal the number of tickets (and seats) of a KingBus or UBus order.
 * elderlyCount and disabledCount are the two further KingBus ticket kinds (the site's types 4 and
 * 5, senior and disability tickets), which the form never sets. Parceled in declaration order.
 */
public class TicketCount implements Parcelable {
    public int adultCount;
    public int childCount;
    public int kBusTotal;
    public int uBusTotal;
    /**
     * The form never sets these, so they stay 0 unless other code assigns them; 0 still
     * round-trips through the parcel.
     */
    public int elderlyCount;
    public int disabledCount;

    public TicketCount() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six ints in a fixed order. Because every field is an int, a mismatch with the Parcel
        // constructor would shift counts into the wrong fields without any error.
        dest.writeInt(this.adultCount);
        dest.writeInt(this.childCount);
        dest.writeInt(this.kBusTotal);
        dest.writeInt(this.uBusTotal);
        dest.writeInt(this.elderlyCount);
        dest.writeInt(this.disabledCount);
    }

    protected TicketCount(Parcel in) {
        this.adultCount = in.readInt();
        this.childCount = in.readInt();
        this.kBusTotal = in.readInt();
        this.uBusTotal = in.readInt();
        this.elderlyCount = in.readInt();
        this.disabledCount = in.readInt();
    }

    public static final Parcelable.Creator<TicketCount> CREATOR = new Parcelable.Creator<TicketCount>() {
        public TicketCount createFromParcel(Parcel source) {
            return new TicketCount(source);
        }

        public TicketCount[] newArray(int size) {
            return new TicketCount[size];
        }
    };
}
