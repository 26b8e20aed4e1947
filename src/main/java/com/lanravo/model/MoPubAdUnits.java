/*
 * Gson model of one ad location and its list of ad units, each with an id and a device-type
 * string.
 */
package com.lanravo.model;

import java.util.List;

/**
 * The ad units for one ad location, one per device type and orientation.
 */
public class MoPubAdUnits {

    private String location;
    /**
     * Null when the JSON has no adUnits list.
     */
    private List<AdUnit> adUnits;

    /** The ad location, such as "interstitial". */
    public String getLocation() {
        return location;
    }

    public List<AdUnit> getAdUnits() {
        return adUnits;
    }

    /**
     * One ad unit id and the device type it is for.
     */
    public static class AdUnit {
        private String unit;
        /**
         * A plain string; callers compare it with the device's own type.
         */
        private String type;

        /** The ad unit id. */
        public String getUnit() {
            return unit;
        }

        /** The device type, such as "AndroidPhone_portrait". */
        public String getType() {
            return type;
        }
    }
}
