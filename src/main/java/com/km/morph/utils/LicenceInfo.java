/*
 * Holds one licence answer in two final fields, serializable so that it can be stored as a whole
 * object.
 */
package com.km.morph.utils;

import java.io.Serializable;

/**
 * The licence the licence server answered: the user's tier and whether the licence has expired.
 */
public class LicenceInfo implements Serializable {
    /**
     * Kept fixed so that a stored copy still reads after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public final String tier;
    public final boolean expired;

    public LicenceInfo(String tier, boolean expired) {
        this.tier = tier;
        this.expired = expired;
    }
}
