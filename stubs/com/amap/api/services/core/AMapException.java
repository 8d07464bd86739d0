/*
 * Stand-in for the AMap search SDK, whose route search needs AMap's route service: the result
 * codes a search answers with.
 */
package com.amap.api.services.core;

public class AMapException {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
