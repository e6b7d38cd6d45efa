/*
 * Carries the analytics dimension values for one post as plain strings, and is Serializable so it
 * can travel as an Intent extra. Static helpers turn recorder settings into short code strings,
 * which callers store in the public fields before the object is tracked.
 */
package com.linecorp.moments.ui.recording;

import java.io.Serializable;

public class GADimension implements Serializable {
    public String source;
    public String speed;
    public String direction;
    public String shooting;
    public String filter;
    public String isLocationOn;
    public String isPublic;

    /**
     * Maps speed indices 0 to 4, in order, to the codes below; any other index returns null, so a
     * caller may store null into speed.
     */
    public static String getSpeedValue(int speed) {
        String value = null;
        switch (speed) {
            case 0:
                value = "SP_3X";
                break;
            case 1:
                value = "SP_2X";
                break;
            case 2:
                value = "SP_1X";
                break;
            case 3:
                value = "SP_-2X";
                break;
            case 4:
                value = "SP_-3X";
                break;
        }
        return value;
    }

    /**
     * Only indices 0, 1 and 2 have a code; other values, such as 3 or -1, give null.
     */
    public static String getDirectionValue(int direction) {
        String value = null;
        switch (direction) {
            case 0:
                value = "DR_FW";
                break;
            case 1:
                value = "DR_RV";
                break;
            case 2:
                value = "DR_LOP";
                break;

        }
        return value;
    }

    /**
     * Like the location and privacy helpers below, returns one of two fixed codes and never null.
     */
    public static String getShootingValue(boolean shooting) {
        return (shooting ? "ST_LOP" : "ST_10S");
    }

    /**
     * Covers filter indices 0 through 8; e.g. index 3 gives FT_CL and index 9 gives null.
     */
    public static String getFilterValue(int filterIndex) {
        String value = null;
        switch (filterIndex) {
            case 0:
                value = "FT_OR";
                break;
            case 1:
                value = "FT_SH";
                break;
            case 2:
                value = "FT_LO";
                break;
            case 3:
                value = "FT_CL";
                break;
            case 4:
                value = "FT_ML";
                break;
            case 5:
                value = "FT_SA";
                break;
            case 6:
                value = "FT_SK";
                break;
            case 7:
                value = "FT_TW";
                break;
            case 8:
                value = "FT_QD";
                break;

        }
        return value;
    }

    public static String getLocationValue(boolean isLocationOn) {
        return (isLocationOn ? "LC_ON" : "LC_OFF");
    }

    public static String getPublicValue(boolean isPublic) {
        return (isPublic ? "PT_PUB" : "PT_PRV");
    }

}
