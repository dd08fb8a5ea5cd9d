/*
 * Round-trips three points through PolylineEncoder and checks each value with a decoder of its
 * own, which LocationServiceTest also uses to read the bodies that were sent.
 */
package su.tortano.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PolylineEncoderTest {

    // Each point is lat, lon, alt (times 1e7) and time, written as deltas from the point before.
    static List<double[]> decode(String polyline) {
        List<double[]> points = new ArrayList<>();
        long[] values = new long[4];
        int index = 0;
        while (index < polyline.length()) {
            for (int i = 0; i < 4; i++) {
                long result = 0;
                int shift = 0;
                int chunk;
                do {
                    // Each character minus 63 is one 5-bit chunk, lowest bits first, and a set
                    // 0x20 bit means another chunk follows.
                    chunk = polyline.charAt(index++) - 63;
                    result |= (long) (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // The lowest bit holds the sign: result 2 gives +1 and result 3 gives ~1, which is
                // -2. The delta is then added to the running value.
                values[i] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            // Values are kept as longs because a scaled altitude can exceed the int range: 8848.86
            // becomes 88488600000.
            points.add(new double[]{values[0] / 1e7, values[1] / 1e7, values[2] / 1e7, values[3]});
        }
        return points;
    }

    @Test
    public void pathDecodesBackToItsPoints() {
        List<LocalGeoLocation> path = Arrays.asList(
                new LocalGeoLocation(55.7558261, 37.6172999, 156.25, 1700000000L),
                new LocalGeoLocation(-33.8688197, -151.2092955, -12.5, 1700000003L),
                new LocalGeoLocation(0.0000001, 179.9999999, 8848.86, 1700000060L));

        List<double[]> decoded = decode(PolylineEncoder.encodePolylineWithAltitudeAndTime(path));
        assertEquals(path.size(), decoded.size());

        for (int i = 0; i < path.size(); i++) {
            LocalGeoLocation point = path.get(i);
            assertArrayEquals(new double[]{point.getLatitude(), point.getLongitude(), point.getAltitude(), point.getTimestamp()},
                    decoded.get(i), 1e-7);
        }
    }
}
