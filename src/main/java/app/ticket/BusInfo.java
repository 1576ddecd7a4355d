package app.ticket;

/**
 * Plain holder for route data. The getters and setters hand out the stored arrays directly,
 * without copies. Nothing here ties stopCount to stopNames.length.
 */
public class BusInfo {
    private String[] stopNames;
    private int stopCount;
    private int routeId;
    private String[] times;
    private int fareCode;
    private int direction;

    public BusInfo() {
    }

    public String[] getStopNames() {
        return this.stopNames;
    }

    public int getStopCount() {
        return this.stopCount;
    }

    public int getRouteId() {
        return this.routeId;
    }

    public String[] getTimes() {
        return this.times;
    }

    public int getFareCode() {
        return this.fareCode;
    }

    public int getDirection() {
        return this.direction;
    }

    public void setStopNames(String[] stopNames) {
        this.stopNames = stopNames;
    }

    public void setStopCount(int stopCount) {
        this.stopCount = stopCount;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public void setTimes(String[] times) {
        this.times = times;
    }

    public void setFareCode(int fareCode) {
        this.fareCode = fareCode;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
