/*
 * Holds location details in custom dimensions 80, 82, 84 and 85. The location and country can be
 * read back from the stored values.
 */
package com.symerex.GA.InfoBlocks;

public final class LocationInfo extends InfoBlockBase {
    public LocationInfo(String location) {
        setLocation(location);
    }

    public final void setLocation(String location) {
        addDimension(80, location);
    }

    public final String getLocation() {
        // Returns whatever was stored last at index 80, including null.
        return getDimension(80);
    }

    public final void setLocationCountry(String country) {
        addDimension(82, country);
    }

    public final String getCountry() {
        return getDimension(82);
    }

    public final void setLatitude(String latitude) {
        addDimension(84, latitude);
    }

    public final void setLongitude(String longitude) {
        addDimension(85, longitude);
    }
}
