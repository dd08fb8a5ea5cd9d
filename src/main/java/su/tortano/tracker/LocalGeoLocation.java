/*
 * Holds one GPS fix as latitude, longitude and altitude in degrees and metres plus a long
 * timestamp, all set once in the constructor and only read back afterwards. getJSONObject turns a
 * fix into the object form that the tests keep as a JSON array string in shared preferences.
 */
package su.tortano.tracker;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalGeoLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final long timestamp;

    public LocalGeoLocation(double latitude, double longitude, double altitude, long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Uses the short keys lat, lon, alt and dt; the tests read stored points back by these same
     * keys, so renaming one breaks them.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("lat", latitude);
        jsonObject.put("lon", longitude);
        jsonObject.put("alt", altitude);
        jsonObject.put("dt", timestamp);
        return jsonObject;
    }
}
