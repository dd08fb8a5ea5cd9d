// Stand-in for Google Play services (a program on the phone that cannot be had here): only the members that
// the app calls. The fused location provider hands on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    final long intervalMillis;
    final long durationMillis;

    private LocationRequest(long intervalMillis, long durationMillis) {
        this.intervalMillis = intervalMillis;
        this.durationMillis = durationMillis;
    }

    public static class Builder {
        private long intervalMillis;
        private long durationMillis = Long.MAX_VALUE;

        /**
         * Negative or zero values pass unchecked in this stub; the Play services builder throws
         * IllegalArgumentException for a negative interval or a duration that is not above zero.
         */
        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        // The GPS provider serves every priority here.
        public Builder setPriority(int priority) {
            return this;
        }

        public Builder setIntervalMillis(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis, durationMillis);
        }
    }
}
