/*
 * Holds one day of an order's service record, parsed field by field from a JSON object: mileage,
 * hours, overrun counters and nine fee categories. addToTotal lets an instance that starts from
 * the empty constructor act as a running sum over other days, and totalUserFee adds up its fee
 * fields. ORDERDAYDETAIL_COMPARATOR sorts days by their Day number.
 */
package cn.solrelix.driverapp.order;

import android.text.TextUtils;

import cn.solrelix.driverapp.utils.DateHelper;

import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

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
	public double AccommodationFee;
	public double DiningFee;
	public double KongshiFee;
	public double ParkingFee;
	public double HighwayBridgeFee;
	public double NightFee;
	public double OtherFee;

	/**
	 * Milliseconds since the epoch for ServiceStartTime; it stays 0 when the text is empty, the
	 * literal "null", or not parseable by DateHelper.
	 */
	public long lServiceStartTime = 0;

	public OrderDayDetail() {

	}

	public OrderDayDetail(JSONObject jObj) throws JSONException {
		// Any missing or mistyped key throws JSONException, which reaches the caller, so a missing
		// "CarKMStart" fails the parse instead of leaving every distance, time and fee at 0.
		try {
			DayDetailID = jObj.getString("DayDetailID");
			Day = jObj.getInt("Day");
			SetHours = jObj.getInt("SetHours");
			SetKMs = jObj.getInt("SetKMs");
			IsFinished = jObj.getBoolean("IsFinished");

			// A null value in the JSON arrives as the text "null"; checkNull turns it into a real
			// null so the isEmpty check below skips parsing.
			ServiceStartTime = checkNull(jObj.getString("ServiceStartTime"));
			if (!TextUtils.isEmpty(ServiceStartTime)) {
				Date start = DateHelper.parseDate(ServiceStartTime);
				if (start != null) {
					lServiceStartTime = start.getTime();
				}
			}

			ServiceEndTime = checkNull(jObj.getString("ServiceEndTime"));

			CarKMStart = jObj.getDouble("CarKMStart");
			CarKMEnd = jObj.getDouble("CarKMEnd");

			DistanceLength = jObj.getInt("DistanceLength");
			TimeLength = jObj.getInt("TimeLength");
			OverDistanceLength = jObj.getInt("OverDistanceLength");
			OverTimeLength = jObj.getInt("OverTimeLength");

			OverDistanceFee = jObj.getDouble("OverDistanceFee");
			OverTimeFee = jObj.getDouble("OverTimeFee");
			AccommodationFee = jObj.getDouble("AccommodationFee");
			DiningFee = jObj.getDouble("DiningFee");
			KongshiFee = jObj.getDouble("KongshiFee");
			ParkingFee = jObj.getDouble("ParkingFee");
			HighwayBridgeFee = jObj.getDouble("HighwayBridgeFee");
			NightFee = jObj.getDouble("NightFee");
			OtherFee = jObj.getDouble("OtherFee");
		} catch (JSONException e) {
			throw e;
		}
	}

	/**
	 * The comparison ignores case, so "NULL" and "Null" also become null, while any other text,
	 * including "", is returned unchanged.
	 */
	public String checkNull(String s) {
		if (s == null) {
			return null;
		}
		if (s.toLowerCase().equals("null")) {
			return null;
		}
		return s;
	}

	/**
	 * Only the length counters and fees are added. Identity, Day, SetHours, SetKMs, the service
	 * times and the odometer readings keep the receiver's own values. Adding days with
	 * DistanceLength 120 and 80 to a fresh instance gives 200.
	 */
	public void addToTotal(OrderDayDetail detail) {
		DistanceLength += detail.DistanceLength;
		TimeLength += detail.TimeLength;
		OverDistanceLength += detail.OverDistanceLength;
		OverTimeLength += detail.OverTimeLength;

		OverDistanceFee += detail.OverDistanceFee;
		OverTimeFee += detail.OverTimeFee;
		AccommodationFee += detail.AccommodationFee;
		DiningFee += detail.DiningFee;
		KongshiFee += detail.KongshiFee;
		ParkingFee += detail.ParkingFee;
		HighwayBridgeFee += detail.HighwayBridgeFee;
		NightFee += detail.NightFee;
		OtherFee += detail.OtherFee;
	}

	/**
	 * Only the fee fields are summed; distance and time lengths are not part of the total.
	 */
	public double totalUserFee() {
		return OverDistanceFee + OverTimeFee + AccommodationFee + DiningFee + KongshiFee + ParkingFee + HighwayBridgeFee
				+ NightFee + OtherFee;
	}

	/**
	 * Compares only Day: days 1 and 3 give -1, and two details for the same day compare as 0
	 * whatever their other fields are.
	 */
	public static final Comparator<OrderDayDetail> ORDERDAYDETAIL_COMPARATOR = new Comparator<OrderDayDetail>() {
		// Note: this comparator imposes orderings that are inconsistent with
		// equals.
		public final int compare(OrderDayDetail detail1, OrderDayDetail detail2) {
			if (detail1.Day > detail2.Day) {
				return 1;
			} else if (detail1.Day < detail2.Day) {
				return -1;
			} else {
				return 0;
			}
		}
	};

}
