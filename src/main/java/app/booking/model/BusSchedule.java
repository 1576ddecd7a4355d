/*
 * Holds one timetable row for either operator and carries it between screens as a Parcelable.
 * parseSchedules builds rows from a UBus JSON response and leaves busType and listIndex null for
 * later screens to set. writeToParcel and the Parcel constructor must handle the fields in the
 * same order.
 */
package app.booking.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One bus of a timetable. date and time are the departure, stopStation the stops shown in the
 * list, vacancy the seats left (a number as text), busType the KingBus seat layout, listIndex the
 * row picked in the list (null until picked), scheduleNo the schedule number and rawJson the UBus
 * item as served. Parceled in declaration order.
 */
public class BusSchedule implements Parcelable {
    public String date;
    public String time;
    public String stopStation;
    public String vacancy;
    public BusType busType;
    public String listIndex;
    public String scheduleNo;
    public JSONObject rawJson;

    public BusSchedule() {
    }

    /**
     * Builds the UBus timetable from the Data array of Get_SchInfo. Each item gives SchNo,
     * SchDate ("yyyy-MM-dd..."), SchTime ("HH:mm"), RouteName (the stops) and RemainSeat (seats
     * left); the item itself is kept as rawJson.
     */
    public static List<BusSchedule> parseSchedules(JSONArray data) throws JSONException {
        List<BusSchedule> schedules = new ArrayList<BusSchedule>();

        // An element that is not an object makes getJSONObject throw, so the whole list is lost
        // rather than just that one item.
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            BusSchedule schedule = new BusSchedule();
            // optString gives an empty string for a missing key, so absent fields never become
            // null here.
            schedule.scheduleNo = item.optString("SchNo");
            schedule.date = item.optString("SchDate");
            schedule.time = item.optString("SchTime");
            schedule.stopStation = item.optString("RouteName");
            // A missing RemainSeat reads as "0", so that bus counts as having no seats left.
            schedule.vacancy = item.optString("RemainSeat", "0");
            schedule.rawJson = item;
            schedules.add(schedule);
        }
        return schedules;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.date);
        dest.writeString(this.time);
        dest.writeString(this.stopStation);
        dest.writeString(this.vacancy);
        // writeValue pairs with readValue below and also carries a null busType.
        dest.writeValue(this.busType);
        dest.writeString(this.listIndex);
        dest.writeString(this.scheduleNo);
        // The JSON travels as text and is parsed again on the other side; null stays null.
        dest.writeString(this.rawJson != null ? this.rawJson.toString() : null);
    }

    protected BusSchedule(Parcel in) {
        this.date = in.readString();
        this.time = in.readString();
        this.stopStation = in.readString();
        this.vacancy = in.readString();
        this.busType = (BusType) in.readValue(BusType.class.getClassLoader());
        this.listIndex = in.readString();
        this.scheduleNo = in.readString();
        String json = in.readString();
        if (json != null) {
            try {
                this.rawJson = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static final Parcelable.Creator<BusSchedule> CREATOR = new Parcelable.Creator<BusSchedule>() {
        public BusSchedule createFromParcel(Parcel source) {
            return new BusSchedule(source);
        }

        public BusSchedule[] newArray(int size) {
            return new BusSchedule[size];
        }
    };
}
