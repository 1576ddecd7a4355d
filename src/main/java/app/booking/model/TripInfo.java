/*
 * Carries one leg's requested date and time between screens as a Parcelable. All fields are
 * strings, and the date format depends on the operator, so code reading date must know which
 * operator filled it.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The date and time asked for on the order form for one leg. date is "yyyy/MM/dd" for KingBus and
 * "yyyyMMdd" for UBus; hour and minute are the picked texts; dateText is the date shown to the
 * user (UBus only); timeRange is the hour index of the older UBus form. Parceled in declaration
 * order.
 */
public class TripInfo implements Parcelable {
    public String date;
    public String dateText;
    public String hour;
    public String minute;
    public String timeRange;

    public TripInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Five strings in a fixed order that matches the Parcel constructor; nulls survive as
        // nulls, and a reordering would swap values without an error.
        dest.writeString(this.date);
        dest.writeString(this.dateText);
        dest.writeString(this.hour);
        dest.writeString(this.minute);
        dest.writeString(this.timeRange);
    }

    protected TripInfo(Parcel in) {
        this.date = in.readString();
        this.dateText = in.readString();
        this.hour = in.readString();
        this.minute = in.readString();
        this.timeRange = in.readString();
    }

    public static final Parcelable.Creator<TripInfo> CREATOR = new Parcelable.Creator<TripInfo>() {
        public TripInfo createFromParcel(Parcel source) {
            return new TripInfo(source);
        }

        public TripInfo[] newArray(int size) {
            return new TripInfo[size];
        }
    };
}
