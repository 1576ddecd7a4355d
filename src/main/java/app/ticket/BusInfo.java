package app.ticket;

/**
 * Plain holder for a time picker's setup: hour and minute labels, counts and selected indexes.
 * The getters and setters hand out the stored arrays directly, without copies. Nothing here ties
 * hourCount to hourLabels.length.
 */
public class BusInfo {
    private String[] hourLabels;
    private int hourIndex;
    private int hourCount;
    private String[] minuteLabels;
    private int minuteIndex;
    private int minuteCount;

    public BusInfo() {
    }

    public String[] getHourLabels() {
        return this.hourLabels;
    }

    public int getHourIndex() {
        return this.hourIndex;
    }

    public int getHourCount() {
        return this.hourCount;
    }

    public String[] getMinuteLabels() {
        return this.minuteLabels;
    }

    public int getMinuteIndex() {
        return this.minuteIndex;
    }

    public int getMinuteCount() {
        return this.minuteCount;
    }

    public void setHourLabels(String[] hourLabels) {
        this.hourLabels = hourLabels;
    }

    public void setHourIndex(int hourIndex) {
        this.hourIndex = hourIndex;
    }

    public void setHourCount(int hourCount) {
        this.hourCount = hourCount;
    }

    public void setMinuteLabels(String[] minuteLabels) {
        this.minuteLabels = minuteLabels;
    }

    public void setMinuteIndex(int minuteIndex) {
        this.minuteIndex = minuteIndex;
    }

    public void setMinuteCount(int minuteCount) {
        this.minuteCount = minuteCount;
    }
}
