/*
 * Starts navigation to a latitude and longitude through whichever of two map apps, Amap or Baidu,
 * is installed. startNavi checks both packages with isAppInstalled, then shows a dialog: a notice
 * if neither is present, otherwise buttons that launch one app through a URI intent. Amap receives
 * the coordinates as given, while the Baidu path first passes them through bd_encrypt. One lazily
 * created instance is shared through getInstance.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class NavigationHelper 
{
    private static NavigationHelper INSTANCE = null;
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static NavigationHelper getInstance() 
    {
        if (INSTANCE == null) 
        {
            INSTANCE = new NavigationHelper();         
        }
        return INSTANCE;
    }  
    
    private NavigationHelper() 
 	{
 		
 	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false;
	 * a found package counts as installed when its versionCode is not negative.
	 */
	public boolean isAppInstalled(Context context, String packagename) 
	{
	    PackageInfo info;
	    boolean bInstalled = false;
	    PackageManager manager = context.getPackageManager();
	    try 
	    {
	        info = manager.getPackageInfo(packagename, 0);
	        
	        if (info.versionCode >= 0) 
	        {
	            bInstalled = true;
	        }
	    }
	    catch (NameNotFoundException e) 
	    {
	        bInstalled = false;
	    } 
	    
	    return bInstalled;
	}
	
	public boolean isBaiduInstalled(Context context)
	{  
        String baidu = "com.baidu.BaiduMap";      
        return isAppInstalled(context,baidu);
	    
	}
	
	public boolean isAmapInstalled(Context context)
	{   
        String amap = "com.autonavi.minimap";  
	    return isAppInstalled(context,amap);
	}
	
	 public void startAmap(Context context, double lat,double llong)
	 {
	  
	     Intent intent = new Intent();
	  
	  // lat and lon are appended with Java's default double formatting; dev and style are fixed
	  // values.
	  String url = "androidamap://navi?sourceApplication=5bus&lat="+lat+"&lon="+llong+"&dev="+ 1
				+ "&style=" + 2;
				
		 intent.setData(Uri.parse(url));
	     context.startActivity(intent);
	 }
	    
	 public void startBaiduMap(Context context, double lat,double llong)
	 {
	  
	     Intent intent = new Intent();
	  
	  String url = "baidumap://map/navi?location="+lat+","+ llong;

	     intent.setData(Uri.parse(url));
	  
	     context.startActivity(intent);
	 }
	    
	 public void startNavi(final Context context, final double lat,final double llong)
	 {
		 boolean hasBaidu = isBaiduInstalled(context);
		 boolean hasAmap = isAmapInstalled(context);
		 
		// With neither app present only an informational dialog is shown and nothing is launched.
		if(!hasAmap && !hasBaidu)
		{
		  new AlertDialog.Builder(context)
          .setTitle(R.string.start_navigation) 
          .setMessage(R.string.no_navigation)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
          {
 
          @Override
          public void onClick(DialogInterface dialog, int which) 
          { 
              dialog.dismiss();
          }
          }).create().show();
       
		 return;
		}

		// Captured as final for the listeners: Amap takes the positive button whenever it is
		// installed, and Baidu moves there only when it is the sole app.
		final boolean amap = hasAmap;
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setTitle(R.string.start_navigation) 
         .setMessage(R.string.start_navigation_confrim)      
         .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() 
         {
        	 
         @Override
         public void onClick(DialogInterface dialog, int which) 
         { 
             dialog.dismiss();
         }
         });
		 
		 builder.setPositiveButton(amap ?R.string.start_amap:R.string.start_baidu, new DialogInterface.OnClickListener() 
         {
        	 
         @Override
         public void onClick(DialogInterface dialog, int which) 
         {  
        	 if(amap)
        	 {
        		 startAmap(context,lat,llong); 
        	 }
        	 else
        	 {
				LocationInfo info_bd = bd_encrypt(lat, llong);
				startBaiduMap(context,info_bd.mLatitude,info_bd.mLongitude); 
        	 }
        	 dialog.dismiss();
         }
         });
		 
		 // The negative button adds Baidu as a second choice only when both apps exist, so each
		 // installed app gets exactly one button.
		 if(amap && hasBaidu)
		 {
			 builder.setNegativeButton(R.string. start_baidu, new DialogInterface.OnClickListener() 
			 {
	        	 
	         public void onClick(DialogInterface dialog, int which) 
	         { 
	        	LocationInfo info_bd = bd_encrypt(lat, llong);
	        	startBaiduMap(context,info_bd.mLatitude,info_bd.mLongitude);
	        	dialog.dismiss();
	         }
	         });
		 }
		 
		 builder.create().show();
			
	 } 
	    
	 //gg to bd

	    LocationInfo bd_encrypt(double gg_lat, double gg_lon)
	    {
	    	// Works in polar form: the radius z and angle theta of the (lon, lat) point are nudged
	    	// by small sine and cosine terms, then fixed offsets are added. For (0, 0): z = 0 and
	    	// theta = 0.000003, giving longitude 0.0065 and latitude 0.006.
	    	LocationInfo info = new LocationInfo();
	    	
	        double x = gg_lon, y = gg_lat;
	        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI);
	        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI);
	        info.mLongitude = z * Math.cos(theta) + 0.0065;
	        info.mLatitude = z * Math.sin(theta) + 0.006;
	        
	        return info;
	    }
	    
	//bd to gg
	    LocationInfo bd_decrypt(double bd_lat, double bd_lon)
	    {
	    	// Runs bd_encrypt's steps in reverse order: the offsets are removed first, then the
	    	// sine and cosine terms are subtracted, here computed from the already shifted point.
	    	LocationInfo info = new LocationInfo();
	    	
	        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
	        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI);
	        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI);
	        info.mLongitude = z * Math.cos(theta);
	        info.mLatitude = z * Math.sin(theta);
	        
	        return info;
	    }
	   


}
