/*
 * Holds a coordinate pair as two public, unvalidated string fields that start null.
 */
package com.calbedor.sdk.ana.pojo;

public class LatitudeAndLongitude {
    public String longitude;
    public String latitude;
}
