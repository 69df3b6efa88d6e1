package com.qihoo.sdk.report.location;

/**
 * A position as the header reports it.
 */
public class LocationInfo {
    /**
     * Kept as text, as given.
     */
    public final String latitude;
    public final String longitude;

    public LocationInfo(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
