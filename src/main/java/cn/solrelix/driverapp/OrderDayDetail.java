/*
 * Holds one day of an order's service record, read from a JSON object: the day's fixed allowance
 * in hours and kilometres, service times, odometer readings, lengths and the separate fee items.
 * addToTotal lets one instance act as a running sum of several days' lengths and fees, and
 * totalUserFee then adds the fee fields of whichever instance it is called on. The static
 * comparator sorts days in ascending Day order.
 */
package cn.solrelix.driverapp;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import cn.solrelix.driverapp.utils.DateHelper;

public class OrderDayDetail {
    public String DayDetailID;
    public int Day;

    public int SetHours;
    public int SetKMs;
    public boolean IsFinished;
    public String ServiceStartTime;
    public String ServiceEndTime;
    public double CarKMStart;
    public double CarKMEnd;

    public int DistanceLength;
    public int TimeLength;
    public int OverDistanceLength;
    public int OverTimeLength;
    public double OverDistanceFee;
    public double OverTimeFee;
    public double AccommodationFee;//住宿费
    public double DiningFee;//餐补助
    public double KongshiFee;//空驶费用
    public double ParkingFee;//停车费
    public double HighwayBridgeFee;//过路过桥费
    public double NightFee;//夜间行驶费
    public double OtherFee;//其他费用

    /**
     * Epoch milliseconds of ServiceStartTime; stays 0 when the start time is missing, is the text
     * "null", or DateHelper.parseDate returns null for it.
     */
    public long lServiceStartTime=0;


    public OrderDayDetail(){

    }

    /**
     * Any missing or mistyped key throws JSONException, which reaches the caller, so no half-read
     * day is used.
     */
    public OrderDayDetail(JSONObject json) throws JSONException {
        try {
            DayDetailID = json.getString("DayDetailID");
            Day = json.getInt("Day");
            SetHours = json.getInt("SetHours");
            SetKMs = json.getInt("SetKMs");
            IsFinished =json.getBoolean("IsFinished");
            // checkNull turns the literal text "null" into a real null, so the TextUtils.isEmpty
            // check below treats it as having no start time and skips parsing.
            ServiceStartTime = checkNull(json.getString("ServiceStartTime"));
            if(!TextUtils.isEmpty(ServiceStartTime)) {
                Date tm = DateHelper.parseDate(ServiceStartTime);
                if (tm != null)
                    this.lServiceStartTime = tm.getTime();

            }
            ServiceEndTime = checkNull(json.getString("ServiceEndTime"));
            CarKMStart=json.getDouble("CarKMStart");
            CarKMEnd=json.getDouble("CarKMEnd");

            DistanceLength=json.getInt("DistanceLength");
            TimeLength=json.getInt("TimeLength");
            OverDistanceLength=json.getInt("OverDistanceLength");
            OverTimeLength=json.getInt("OverTimeLength");
            OverDistanceFee=json.getDouble("OverDistanceFee");
            OverTimeFee=json.getDouble("OverTimeFee");
            AccommodationFee=json.getDouble("AccommodationFee");//住宿费
            DiningFee=json.getDouble("DiningFee");//餐补助
            KongshiFee=json.getDouble("KongshiFee");//空驶费用
            ParkingFee=json.getDouble("ParkingFee");//停车费
            HighwayBridgeFee=json.getDouble("HighwayBridgeFee");//过路过桥费
            NightFee=json.getDouble("NightFee");//夜间行驶费
            OtherFee=json.getDouble("OtherFee");//其他费用

        } catch (JSONException e1) {
            throw e1;
        }


    }

    /**
     * Returns null for null input or for "null" in any letter case, e.g. "NULL"; any other string,
     * including the empty string, is returned unchanged.
     */
    public String checkNull(String txt){
        if(txt==null)
            txt=null;
        else if(txt.toLowerCase().equals("null"))
            txt=null;
        return txt;
    }

    /**
     * Adds only the other day's lengths and fees into this instance; Day, SetHours, SetKMs, the
     * times and the odometer readings keep their own values. Example: TimeLength 3 plus a day with
     * TimeLength 5 leaves 8.
     */
    public void addToTotal(OrderDayDetail detail){
        DistanceLength+=detail.DistanceLength;
        TimeLength+=detail.TimeLength;
        OverDistanceLength+=detail.OverDistanceLength;
        OverTimeLength+=detail.OverTimeLength;
        OverDistanceFee+=detail.OverDistanceFee;
        OverTimeFee+=detail.OverTimeFee;
        AccommodationFee+=detail.AccommodationFee;//住宿费
        DiningFee+=detail.DiningFee;//餐补助
        KongshiFee+=detail.KongshiFee;//空驶费用
        ParkingFee+=detail.ParkingFee;//停车费
        HighwayBridgeFee+=detail.HighwayBridgeFee;//过路过桥费
        NightFee+=detail.NightFee;//夜间行驶费
        OtherFee+=detail.OtherFee;//其他费用
    }

    /**
     * Sums the nine fee fields and excludes lengths and odometer values; on an instance filled by
     * addToTotal this gives the fee total over all the added days.
     */
    public double totalUserFee(){
        double total=OverDistanceFee+OverTimeFee+AccommodationFee+
                DiningFee+KongshiFee+ParkingFee+HighwayBridgeFee+
                NightFee+OtherFee;
        return total;
    }

    public static final Comparator<OrderDayDetail> ORDERDAYDETAIL_COMPARATOR = new Comparator<OrderDayDetail>() {
        @Override
        public int compare(OrderDayDetail lhs, OrderDayDetail rhs) {
            // Returns -1, 0 or 1 by comparing instead of subtracting, so day 2 sorts before day 3
            // and equal days compare as 0.
            return lhs.Day>rhs.Day?1:(lhs.Day<rhs.Day?-1:0);
        }
    };
}
