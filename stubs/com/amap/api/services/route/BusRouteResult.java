/*
 * Stand-in for the AMap search SDK, whose route search needs AMap's route service: the result
 * type of a bus route search, which the app only names in its listener.
 */
package com.amap.api.services.route;

public class BusRouteResult {
}
