/*
 * Splits a UBus seat list into all, free and booked seats, keeping the response order in each
 * list, and passes the result between screens as a Parcelable.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The seats of one bus: every seat, the seats still free and the seats already booked, each as
 * seat-number text. Parceled in declaration order.
 */
public class SeatMap implements Parcelable {
    /**
     * Raw lists created as ArrayList<String>; parseSeats only ever adds strings to them.
     */
    public ArrayList seats;
    public ArrayList availableSeats;
    public ArrayList bookedSeats;

    public SeatMap() {
        this.seats = new ArrayList<String>();
        this.availableSeats = new ArrayList<String>();
        this.bookedSeats = new ArrayList<String>();
    }

    /**
     * Builds the UBus seat map from the SeatStatus array of Get_SchPriceSeat. Each item gives
     * SeatNo and Status; Status "1" marks a booked seat, any other value a free one.
     */
    public static SeatMap parseSeats(JSONArray seatStatus) throws JSONException {
        // An empty array gives three empty lists.
        SeatMap seatMap = new SeatMap();

        for (int i = 0; i < seatStatus.length(); i++) {
            JSONObject item = seatStatus.getJSONObject(i);
            // A missing SeatNo is added as an empty string.
            String seatNo = item.optString("SeatNo");
            // Every seat goes into seats and into exactly one of the other two lists, so
            // seats.size() equals booked plus available; for example, statuses "1", "0" and ""
            // give one booked seat and two free ones.
            seatMap.seats.add(seatNo);
            if ("1".equals(item.optString("Status"))) {
                seatMap.bookedSeats.add(seatNo);
            } else {
                seatMap.availableSeats.add(seatNo);
            }
        }
        return seatMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.seats);
        dest.writeList(this.availableSeats);
        dest.writeList(this.bookedSeats);
    }

    protected SeatMap(Parcel in) {
        // Read with String's loader, in the same order as written.
        this.seats = in.readArrayList(String.class.getClassLoader());
        this.availableSeats = in.readArrayList(String.class.getClassLoader());
        this.bookedSeats = in.readArrayList(String.class.getClassLoader());
    }

    public static final Parcelable.Creator<SeatMap> CREATOR = new Parcelable.Creator<SeatMap>() {
        public SeatMap createFromParcel(Parcel source) {
            return new SeatMap(source);
        }

        public SeatMap[] newArray(int size) {
            return new SeatMap[size];
        }
    };
}
