/*
 * Holds the chosen KingBus origin and destination, each as a shown name and as a booking-site
 * code, and moves them between screens as a Parcelable.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The KingBus stations picked on the order form: display names and the station codes the booking
 * site takes. Parceled in declaration order.
 */
public class KBusRouteSelection implements Parcelable {
    /**
     * Null names or codes pass through the parcel as null.
     */
    public String fromStation;
    public String toStation;
    public String fromStationCode;
    public String toStationCode;

    public KBusRouteSelection() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All four fields are strings, so changing this order without the same change in the
        // Parcel constructor swaps values silently instead of failing.
        dest.writeString(this.fromStation);
        dest.writeString(this.toStation);
        dest.writeString(this.fromStationCode);
        dest.writeString(this.toStationCode);
    }

    protected KBusRouteSelection(Parcel in) {
        this.fromStation = in.readString();
        this.toStation = in.readString();
        this.fromStationCode = in.readString();
        this.toStationCode = in.readString();
    }

    public static final Parcelable.Creator<KBusRouteSelection> CREATOR = new Parcelable.Creator<KBusRouteSelection>() {
        public KBusRouteSelection createFromParcel(Parcel source) {
            return new KBusRouteSelection(source);
        }

        public KBusRouteSelection[] newArray(int size) {
            return new KBusRouteSelection[size];
        }
    };
}
