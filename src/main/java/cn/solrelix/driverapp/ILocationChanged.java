/*
 * Callback that receives a new LocationInfo when the location changes.
 */
package cn.solrelix.driverapp;

public interface ILocationChanged {
	void LocationChanged(LocationInfo locInfo);
}
