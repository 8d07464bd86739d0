/*
 * Computes the distance between two latitude/longitude points given in degrees, always returning
 * kilometres. One method uses the AMap library, one is a flat-plane estimate and two are spherical
 * formulas; there are also helpers for speed times time and for treating a tiny distance as no
 * movement. The methods share no state, and the hand-written formulas each use their own fixed
 * earth radius.
 */
package cn.solrelix.driverapp.utils;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.security.InvalidParameterException;

public class DistanceHelper {

    private static final double DEF_PI = 3.14159265359; // PI
    private static final double DEF_PI180 = 0.01745329252; // PI/180.0
    private static final double DEF_2PI = 6.28318530712; // 2*PI
    private static final double DEF_R = 6370693.5; // radius of earth

    public static double getDistance(double latitude, double longitude,
                                     double latitude1, double longitude1) {
        LatLng p1 = new LatLng(latitude, longitude);
        LatLng p2 = new LatLng(latitude1, longitude1);
        // AMapUtils.calculateLineDistance returns metres, so dividing by 1000 gives kilometres
        // like the other methods.
        return AMapUtils.calculateLineDistance(p1, p2) / 1000.0;
    }

    public static double getShortDistance(double lat1, double lon1,
                                          double lat2, double lon2) {

        double ew1, ns1, ew2, ns2;
        double dx, dy, dew;
        double distance;
        // 角度转换为弧度
        ew1 = lon1 * DEF_PI180;
        ns1 = lat1 * DEF_PI180;
        ew2 = lon2 * DEF_PI180;
        ns2 = lat2 * DEF_PI180;
        // 经度差
        dew = ew1 - ew2;
        // 若跨东经和西经180 度，进行调整
        if (dew > DEF_PI)
            dew = DEF_2PI - dew;
        else if (dew < -DEF_PI)
            dew = DEF_2PI + dew;
        // Only the first point's latitude scales the east-west span. The sign of dew does not
        // matter because dx is squared below. Example: longitudes 179 and -179 give a dew of 358
        // degrees, which wraps to 2 degrees.
        dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度(在纬度圈上的投影长度)
        dy = DEF_R * (ns1 - ns2); // 南北方向长度(在经度圈上的投影长度)
        // 勾股定理求斜边长
        distance = Math.sqrt(dx * dx + dy * dy);
        return distance / 1000;
    }

    public static double getLongDistance(double lat1, double lon1, double lat2,
                                         double lon2) {
        double ew1, ns1, ew2, ns2;
        double distance;
        // 角度转换为弧度
        ew1 = lon1 * DEF_PI180;
        ns1 = lat1 * DEF_PI180;
        ew2 = lon2 * DEF_PI180;
        ns2 = lat2 * DEF_PI180;
        // 求大圆劣弧长度
        distance = Math.sin(ns1) * Math.sin(ns2) + Math.cos(ns1)
                * Math.cos(ns2) * Math.cos(ew1 - ew2);
        // 减小浮点误差
        if (distance > 1.0)
            distance = 1.0;
        else if (distance < -1.0)
            distance = -1.0;
        distance = DEF_R * Math.acos(distance);
        return distance / 1000;
    }


    /**
     * Returns speed times time in whatever units the caller uses. A negative speed or a time of
     * zero or less throws InvalidParameterException, while a speed of zero is allowed and gives 0.
     */
    public static double getDistanceBySpeed(double speed, double time) {
        if (speed < 0.0 || time <= 0.0) {
            throw new InvalidParameterException();
        }
        return  speed * time;
    }

    public static double getAccurancyDistance(double lat1, double lon1, double lat2,
                                              double lon2) {
        double ew1, ns1, ew2, ns2;
        double distance;
        // 角度转换为弧度
        ns1 = lat1 / 57.2940041824623;
        ew1 = lon1 / 57.2940041824623;
        ns2 = lat2 / 57.2940041824623;
        ew2 = lon2 / 57.2940041824623;

        // 求大圆劣弧长度
        distance = 6366000 * Math.acos(Math.min(1.0, Math.cos(ns1) * Math.cos(ew1) * Math.cos(ns2) * Math.cos(ew2)
                + Math.cos(ns1) * Math.sin(ew1) * Math.cos(ns2) * Math.sin(ew2) + Math.sin(ns1) * Math.sin(ns2)));

        return distance/1000;
    }

    /**
     * With the kilometre results above, the 0.01 threshold is 10 metres; a negative value also
     * counts as no movement.
     */
    public static boolean noMove(double distance) {
        return (distance<0.01);
    }
}
