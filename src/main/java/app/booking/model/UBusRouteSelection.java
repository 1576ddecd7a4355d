/*
 * Carries the UBus boarding and alighting choices between screens, each as a shown name, a station
 * code and an area code, parceled as six strings.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The UBus boarding (riding) and alighting (dismount) stations picked on the order form: names,
 * station codes and area codes. Parceled in declaration order.
 */
public class UBusRouteSelection implements Parcelable {
    public String ridingStation;
    public String dismountStation;
    public String ridingStationCode;
    public String dismountStationCode;
    /**
     * Area codes travel alongside the station codes; an unset one parcels as null.
     */
    public String ridingAreaCode;
    public String dismountAreaCode;

    public UBusRouteSelection() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read these six strings in exactly this order; because all
        // are strings, a swap would not fail but would silently exchange names or codes.
        dest.writeString(this.ridingStation);
        dest.writeString(this.dismountStation);
        dest.writeString(this.ridingStationCode);
        dest.writeString(this.dismountStationCode);
        dest.writeString(this.ridingAreaCode);
        dest.writeString(this.dismountAreaCode);
    }

    protected UBusRouteSelection(Parcel in) {
        this.ridingStation = in.readString();
        this.dismountStation = in.readString();
        this.ridingStationCode = in.readString();
        this.dismountStationCode = in.readString();
        this.ridingAreaCode = in.readString();
        this.dismountAreaCode = in.readString();
    }

    public static final Parcelable.Creator<UBusRouteSelection> CREATOR = new Parcelable.Creator<UBusRouteSelection>() {
        public UBusRouteSelection createFromParcel(Parcel source) {
            return new UBusRouteSelection(source);
        }

        public UBusRouteSelection[] newArray(int size) {
            return new UBusRouteSelection[size];
        }
    };
}
