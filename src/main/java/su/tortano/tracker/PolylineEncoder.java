/*
 * Encodes LocalGeoLocation points into one compact ASCII string. Latitude, longitude and altitude
 * are multiplied by PRECISION and rounded, so 55.1234567 becomes 551234567. Each point adds four
 * deltas from the previous point: lat, lng, alt, then time. The first point's deltas are taken
 * from zero, so its values appear in full.
 */
package su.tortano.tracker;

import java.util.List;

public class PolylineEncoder {
    private static final double PRECISION = 1.0E7;

    public static String encodePolylineWithAltitudeAndTime(List<LocalGeoLocation> path) {
        long lastLat = 0;
        long lastLng = 0;
        long lastAlt = 0;
        long lastTime = 0;
        StringBuilder encodedLatLong = new StringBuilder();

        for (LocalGeoLocation point : path) {
            long lat = Math.round(point.getLatitude() * PRECISION);
            long lng = Math.round(point.getLongitude() * PRECISION);
            long alt = Math.round(point.getAltitude() * PRECISION);
            long time = point.getTimestamp();


            long dLat = lat - lastLat;
            long dLng = lng - lastLng;
            long dAlt = alt - lastAlt;
            long dTime = time - lastTime;

            encode(encodedLatLong, dLat);
            encode(encodedLatLong, dLng);
            encode(encodedLatLong, dAlt);
            encode(encodedLatLong, dTime);

            lastLat = lat;
            lastLng = lng;
            lastAlt = alt;
            lastTime = time;
        }
        return encodedLatLong.toString();
    }

    /**
     * Folds the sign into bit 0, then writes 5-bit groups, lowest first, each plus 63, with 0x20
     * set on all but the last. For 17: 34 gives 'a' then '@'; for -1 the result is '@'.
     */
    private static void encode(StringBuilder result, long value) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            result.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        result.append((char) (value + 63));
    }
}
