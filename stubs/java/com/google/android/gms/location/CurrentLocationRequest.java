// Stand-in for Google Play services (a program on the phone that cannot be had here): only the members that
// the app calls. The fused location provider hands on to android.location.LocationManager's GPS provider.
package com.google.android.gms.location;

public class CurrentLocationRequest {
    final long durationMillis;
    final long maxUpdateAgeMillis;

    private CurrentLocationRequest(long durationMillis, long maxUpdateAgeMillis) {
        this.durationMillis = durationMillis;
        this.maxUpdateAgeMillis = maxUpdateAgeMillis;
    }

    public static class Builder {
        private long durationMillis = Long.MAX_VALUE;
        private long maxUpdateAgeMillis = 60000;

        public Builder setDurationMillis(long durationMillis) {
            // Any value is accepted here, unlike Play services, whose builder rejects a duration
            // that is not above zero.
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
            this.maxUpdateAgeMillis = maxUpdateAgeMillis;
            return this;
        }

        // The GPS provider serves every priority here.
        public Builder setPriority(int priority) {
            return this;
        }

        public CurrentLocationRequest build() {
            return new CurrentLocationRequest(durationMillis, maxUpdateAgeMillis);
        }
    }
}
