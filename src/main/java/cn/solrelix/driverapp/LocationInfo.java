/*
 * Holds one location fix and whether any fix has arrived; update writes all four fields under a
 * private lock, and clone copies them into a new object.
 */
package cn.solrelix.driverapp;

public class LocationInfo {
	public double	mLatitude;
	public double	mLongitude;
	public float	mRadius;
	
	public boolean	mHasData	= false;
	
	private Object	mLock		= new Object();
	
	public LocationInfo clone() {
		LocationInfo info = new LocationInfo();
		info.mRadius = mRadius;
		info.mLatitude = mLatitude;
		info.mLongitude = mLongitude;
		info.mHasData = mHasData;
		return info;
	}
	
	public void update(double latitude, double longitude, float radius) {
		synchronized(mLock) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			mHasData = true;
		}
	}
}
