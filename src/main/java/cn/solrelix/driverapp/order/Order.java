/*
 * Holds one driver order as parsed from a server JSON object, plus the local service state the app
 * adds to it while the order is being served. The JSON constructor fills the fields, parses the
 * date strings into Date values and, for orders whose OrderType is day rent, builds a sorted list
 * of day details. The rest of the class derives display text, resource ids and state checks from
 * those fields. OrderActivity and OrderAdapter read it to fill views, and OrderActivity writes
 * OrderStatus, StatusChanged, ServiceStartTime and the location list when service starts.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;
import android.text.TextUtils;

import cn.solrelix.driverapp.LocationInfo;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {
	public String OrderID = "123456";
	public String OrderNO = "123456";
	public String PassengerName = "测试乘客";
	public String PassengerMobile = "13800000000";

	public int ProductType = DriverOrderProductTypeJieSongJi;
	public int OrderType = DriverOrderTypeCtripTransferOrder;
	public int UseDays = 1;
	public String UseTime = "12-10 12:23";
	/**
	 * Parsed copies of UseTime and OfferDeadLine; they stay null after the no-argument
	 * constructor, and the getUseTime/getOfferDeadLine formatters receive both the Date and the
	 * raw string.
	 */
	public Date UseTimeDate = null;
	public String OfferDeadLine = "12-10 12:23";
	public Date OfferDeadLineDate = null;

	public String CarTypeName;

	public String StartAddr = "起点";
	public double StartLat = 31.3449126083;
	public double StartLon = 121.3726976255;

	public String EndAddr = "终点";
	public double EndLat = 31.208214;
	public double EndLon = 121.492286;

	public String Flt = "";

	public double GuidePrice = 58;
	public double QuotedPrice = 0;
	public String Currency = "CNY";

	public boolean NeedQuote = true;
	public boolean ShowPrice = true;
	public boolean DirectAssign = false;
	/**
	 * Set to true by OrderActivity whenever it changes OrderStatus locally, on this order and on
	 * the matching copy in the global lists.
	 */
	public boolean StatusChanged = false;

	public int OrderStatus = STATUS_NEW;
	public long DriverStartTime = 0;// 出车时间
	public long DriverArriveTime = 0; // 司机到达时间
	public long ServiceStartTime = 0; // 开始时间
	public long ServiceEndTime = 0; // 结束时间

	public double ServiceDistance = 0; // 里程
	public double DrivingDistance = 0; // 导航距离
	public double DrivingDuration = 0; // 导航时间

	public int DayRentAssignType = 0;// 1按套餐；2按行程模式
	public double UserDistancePrice = 0;// 行程模式圈外公里价格
	public double UserTimePrice = 0;// 行程模式圈外小时费
	public double DriverDistancePrice = 0;// 行程模式圈外公里价格
	public double DriverTimePrice = 0;// 行程模式圈外小时费

	public String Remark;

	/**
	 * Filled only after service starts: OrderActivity stores a clone of the current global
	 * location here and appends the same object to mLocations as the first track point.
	 */
	public LocationInfo mLatestLocation = new LocationInfo();
	public List<LocationInfo> mLocations = new ArrayList<LocationInfo>();
	/**
	 * Empty unless the order is day rent and the JSON has DayDetails; kept sorted by
	 * OrderDayDetail.ORDERDAYDETAIL_COMPARATOR, which getCurrentDayDetail relies on.
	 */
	public List<OrderDayDetail> mOrderDayDetails = new ArrayList<OrderDayDetail>();

	// 1：接机 2：送机 3：接站 4：送站 5：接送
	public static final int DriverOrderProductTypeJieJi = 1;
	public static final int DriverOrderProductTypeSongJi = 2;
	public static final int DriverOrderProductTypeJieZhan = 3;
	public static final int DriverOrderProductTypeSongZhan = 4;
	public static final int DriverOrderProductTypeJieSongJi = 5;
	public static final int DriverOrderProductTypeDayRentCustom = 10;
	public static final int DriverOrderProductTypeDayRentShiNei = 20;
	public static final int DriverOrderProductTypeDayRentKuaChen = 30;

	// 订单类型 1、2：接送机 3：日租
	public static final int DriverOrderTypeCtripTransferOrder = 1;
	public static final int DriverOrderTypeTCTransferOrder = 2;
	public static final int DriverOrderTypeDayRent = 3;

	public static final int STATUS_NEW = 1;// 待报价
	public static final int STATUS_PRICED = 2;// 已报价
	public static final int STATUS_DRIVER_NOT_START = 3; // 待出车
	public static final int STATUS_DRIVER_STARTED = 4; // 已出车
	public static final int STATUS_WAIT_FOR_SERVICE = 5;// 待服务
	public static final int STATUS_SERVICE_STARTED = 6;// 服务开始
	public static final int STATUS_SERVICE_FINISHED = 7;// 服务结束
	public static final int STATUS_SERVICE_SUSPEND = 10;// 服务暂停
	public static final int STATUS_CANCELED = 99;// 取消

	public Order() {
	}

	/**
	 * Parses one order object from the server. Any missing required key or wrong type, here or in
	 * a day detail, throws JSONException to the caller, so no partial order is returned.
	 */
	public Order(JSONObject obj) throws JSONException {
		try {
			OrderID = obj.getString("OrderID");
			OrderNO = obj.getString("OrderNO");
			PassengerName = obj.getString("PassengerName");
			PassengerMobile = obj.getString("PassengerMobile");

			ProductType = obj.getInt("ProductType");

			// Keys checked with has() are optional and keep their field defaults when absent;
			// every other key read with a get call is required.
			if (obj.has("OrderType"))
				OrderType = obj.getInt("OrderType");

			if (obj.has("UseDays"))
				UseDays = obj.getInt("UseDays");

			UseTime = obj.getString("UseTime");
			// Without an OfferDeadLine key the deadline equals UseTime, so isExpired then compares
			// against the use time.
			if (obj.has("OfferDeadLine"))
				OfferDeadLine = obj.getString("OfferDeadLine");
			else
				OfferDeadLine = UseTime;

			UseTimeDate = DateHelper.parseDate(UseTime);
			OfferDeadLineDate = DateHelper.parseDate(OfferDeadLine);

			CarTypeName = obj.getString("CarTypeName");

			StartAddr = obj.getString("StartAddr");
			StartLat = obj.getDouble("StartLat");
			StartLon = obj.getDouble("StartLon");

			EndAddr = obj.getString("EndAddr");
			EndLat = obj.getDouble("EndLat");
			EndLon = obj.getDouble("EndLon");

			GuidePrice = obj.getDouble("GuidePrice");
			QuotedPrice = obj.getDouble("QuotedPrice");
			Currency = obj.getString("Currency");

			if (obj.has("Flt"))
				Flt = obj.getString("Flt");

			// ServiceStartTime stays 0 when the key is missing, its value is empty, or parsing
			// yields null.
			if (obj.has("StartServiceTime")) {
				String strStartServiceTime = obj.getString("StartServiceTime");
				if (!TextUtils.isEmpty(strStartServiceTime)) {
					Date startServiceTime = DateHelper.parseDate(strStartServiceTime);
					if (startServiceTime != null) {
						ServiceStartTime = startServiceTime.getTime();
					}
				}
			}

			OrderStatus = obj.getInt("OrderStatus");
			NeedQuote = obj.getBoolean("NeedQuote");
			ShowPrice = obj.getBoolean("ShowPrice");
			DirectAssign = obj.getBoolean("DirectAssign");

			DrivingDistance = obj.getDouble("DrivingDistance");
			DrivingDuration = obj.getDouble("DrivingDuration");

			if (obj.has("DayRentAssignType"))
				DayRentAssignType = obj.getInt("DayRentAssignType");

			if (obj.has("UserDistancePrice"))
				UserDistancePrice = obj.getDouble("UserDistancePrice");

			if (obj.has("UserTimePrice"))
				UserTimePrice = obj.getDouble("UserTimePrice");

			if (obj.has("DriverDistancePrice"))
				DriverDistancePrice = obj.getDouble("DriverDistancePrice");

			if (obj.has("DriverTimePrice"))
				DriverTimePrice = obj.getDouble("DriverTimePrice");

			if (obj.has("Remark"))
				Remark = obj.getString("Remark");

			// This depends on OrderType having been read above, since isDayRent() checks it; day
			// details in a non-day-rent order are ignored.
			if (isDayRent() && obj.has("DayDetails")) {
				JSONArray dayDetails = obj.getJSONArray("DayDetails");
				for (int i = 0; i < dayDetails.length(); i++) {
					JSONObject jo = (JSONObject) dayDetails.opt(i);
					OrderDayDetail dayDetail = new OrderDayDetail(jo);
					mOrderDayDetails.add(dayDetail);
				}

				if (mOrderDayDetails.size() > 1) {
					Collections.sort(mOrderDayDetails, OrderDayDetail.ORDERDAYDETAIL_COMPARATOR);
				}
			}
		} catch (JSONException e) {
			throw e;
		}
	}

	/**
	 * The driver's amount is the quoted price, not the guide price.
	 */
	public double getDriverMoney() {
		return QuotedPrice;
	}

	/**
	 * Returns false for an empty list, so an order without day details never counts as finished;
	 * otherwise true only if every day is finished.
	 */
	public boolean isDayRentFinished() {
		if (mOrderDayDetails.size() > 0) {
			for (int i = 0; i < mOrderDayDetails.size(); i++) {
				if (!mOrderDayDetails.get(i).IsFinished)
					return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * With one day it is returned even when finished; with several, the first unfinished one in
	 * sorted order; null when the list is empty or all days are finished.
	 */
	public OrderDayDetail getCurrentDayDetail() {
		if (mOrderDayDetails.size() == 1) {
			return mOrderDayDetails.get(0);
		}

		if (mOrderDayDetails.size() > 1) {
			for (int i = 0; i < mOrderDayDetails.size(); i++) {
				if (!mOrderDayDetails.get(i).IsFinished)
					return mOrderDayDetails.get(i);
			}
		}

		return null;
	}

	/**
	 * A null deadline means the order is never reported as expired.
	 */
	public boolean isExpired() {
		return (OfferDeadLineDate != null && OfferDeadLineDate.before(new Date()));
	}

	/**
	 * A stored value of 0 is shown as half a day, e.g. UseDays 0 gives "0.5", UseDays 3 gives "3".
	 */
	public String getUseDays() {
		if (UseDays == 0)
			return "0.5";
		else
			return String.valueOf(UseDays);
	}

	public String getUseDaysDes() {
		return "租用天数：" + getUseDays() + "天";
	}

	/**
	 * Custom day-rent orders list each day's package hours and kilometres, separated by a
	 * full-width comma; other orders show only the first day's values as applying to every day.
	 * Returns an empty string when there are no day details.
	 */
	public String getTaoCanDayDetail() {
		if (mOrderDayDetails.size() > 0) {
			String dayss = "";
			if (isDayRentCustom()) {
				for (OrderDayDetail dayDetail : mOrderDayDetails) {
					if (!TextUtils.isEmpty(dayss))
						dayss += "，";
					dayss += "第" + dayDetail.Day + "天（" + dayDetail.SetHours + "小时 " + dayDetail.SetKMs + "公里）";
				}
			} else {
				OrderDayDetail dayDetail = mOrderDayDetails.get(0);
				dayss = "每天 " + dayDetail.SetHours + "小时 " + dayDetail.SetKMs + "公里";
			}

			return "套餐详情：" + dayss;
		}

		return "";
	}

	public String getDayrentDetail() {
		if (mOrderDayDetails.size() > 0) {
			// Because detail starts non-empty, the check below always adds a blank line before
			// each day's block.
			String detail = "超时超公里标准：" + UserDistancePrice + "元/公里，" + UserTimePrice + "元/小时\r\n";
			double totalfee = 0;
			for (OrderDayDetail dayDetail : mOrderDayDetails) {
				double dayFee = dayDetail.OverTimeFee + dayDetail.OverDistanceFee + dayDetail.KongshiFee
						+ dayDetail.AccommodationFee + dayDetail.DiningFee + dayDetail.ParkingFee + dayDetail.HighwayBridgeFee
						+ dayDetail.NightFee + dayDetail.OtherFee;

				// Each day's fee is the sum of its nine fee fields, e.g. OverTimeFee 50 and
				// ParkingFee 20 with the rest 0 give 70, added to the total.
				totalfee += dayFee;

				if (!TextUtils.isEmpty(detail))
					detail += "\r\n";

				// Amounts are concatenated as raw doubles, so 70 appears as "70.0"; formatPrice is
				// not applied here.
				detail += "第" + dayDetail.Day + "天（收取" + dayFee + "元）\r\n";
				detail += "      套餐包含：" + dayDetail.SetHours + "小时，" + dayDetail.SetKMs + "公里\r\n";
				detail += "      超时：" + (dayDetail.OverTimeLength / 3600) + "小时，超时费：" + (dayDetail.OverTimeFee) + "元\r\n";
				detail += "      超公里：" + (dayDetail.OverDistanceLength / 1000) + "公里，超公里费：" + (dayDetail.OverDistanceFee)
						+ "元\r\n";

				// Fee lines after overtime and over-distance appear only for positive amounts.
				if (dayDetail.KongshiFee > 0) {
					detail += "      长途服务费或空驶费：" + (dayDetail.KongshiFee) + "元\r\n";
				}

				if (dayDetail.AccommodationFee > 0) {
					detail += "      住宿费：" + (dayDetail.AccommodationFee) + "元\r\n";
				}

				if (dayDetail.DiningFee > 0) {
					detail += "      餐饮费：" + (dayDetail.DiningFee) + "元\r\n";
				}

				if (dayDetail.ParkingFee > 0) {
					detail += "      停车费：" + (dayDetail.ParkingFee) + "元\r\n";
				}

				if (dayDetail.HighwayBridgeFee > 0) {
					detail += "      路桥费：" + (dayDetail.HighwayBridgeFee) + "元\r\n";
				}

				if (dayDetail.NightFee > 0) {
					detail += "      夜间服务费：" + (dayDetail.NightFee) + "元\r\n";
				}

				if (dayDetail.OtherFee > 0) {
					detail += "      其他费用：" + (dayDetail.OtherFee) + "元\r\n";
				}
			}

			detail += "\r\n收费总计：" + totalfee + "元";

			return detail;
		}

		return "";
	}

	/**
	 * Concatenates the driver's per-kilometre and per-hour rates as raw doubles, e.g. 3.0 and
	 * 50.0.
	 */
	public String getDriverTimeDistancePrice() {
		return DriverDistancePrice + "元/公里，" + DriverTimePrice + "元/小时";
	}

	public boolean isDayRentXingChengMouShi() {
		return (DayRentAssignType == 2);
	}

	/**
	 * True for statuses 3, 4, 5, 6 and 10; new, priced, finished and canceled orders are not in
	 * service.
	 */
	public boolean isServicing() {
		return (OrderStatus == STATUS_DRIVER_NOT_START || OrderStatus == STATUS_DRIVER_STARTED
				|| OrderStatus == STATUS_WAIT_FOR_SERVICE || OrderStatus == STATUS_SERVICE_STARTED || OrderStatus == STATUS_SERVICE_SUSPEND);
	}

	public boolean isServiceStarted() {
		return (OrderStatus == STATUS_SERVICE_STARTED);
	}

	public String getUseTime(Context context) {
		return DateHelper.formatShortDate(context, UseTimeDate, UseTime);
	}

	public String getOfferDeadLine(Context context) {
		return DateHelper.formatShortDate(context, OfferDeadLineDate, OfferDeadLine);
	}

	public boolean isDayRent() {
		return (OrderType == DriverOrderTypeDayRent);
	}

	public boolean isJieSongJi() {
		if (ProductType == DriverOrderProductTypeJieJi)
			return true;

		if (ProductType == DriverOrderProductTypeSongJi)
			return true;

		if (ProductType == DriverOrderProductTypeJieZhan)
			return true;

		if (ProductType == DriverOrderProductTypeSongZhan)
			return true;

		if (ProductType == DriverOrderProductTypeJieSongJi)
			return true;

		return false;
	}

	public boolean isHuoChe() {
		if (ProductType == DriverOrderProductTypeJieZhan)
			return true;

		if (ProductType == DriverOrderProductTypeSongZhan)
			return true;

		return false;
	}

	public boolean isDayRentCustom() {
		return (ProductType == DriverOrderProductTypeDayRentCustom);
	}

	/**
	 * Product types 10, 20 and 30 map to the dayrent string; type 5 and any unknown value fall
	 * through to jiesongji.
	 */
	public String getProductType(Context context) {
		int productName = R.string.dayrent;

		if (ProductType == Order.DriverOrderProductTypeJieJi) {
			productName = R.string.jieji;
		} else if (ProductType == Order.DriverOrderProductTypeSongJi) {
			productName = R.string.songji;
		} else if (ProductType == Order.DriverOrderProductTypeJieZhan) {
			productName = R.string.jiezhan;
		} else if (ProductType == Order.DriverOrderProductTypeSongZhan) {
			productName = R.string.songzhan;
		} else if (ProductType == Order.DriverOrderProductTypeDayRentCustom) {
			productName = R.string.dayrent;
		} else if (ProductType == Order.DriverOrderProductTypeDayRentShiNei) {
			productName = R.string.dayrent;
		} else if (ProductType == Order.DriverOrderProductTypeDayRentKuaChen) {
			productName = R.string.dayrent;
		} else {
			productName = R.string.jiesongji;
		}

		return context.getString(productName);
	}

	/**
	 * GuidePrice 58 becomes "58.0" via String.valueOf and then "58" after formatPrice.
	 */
	public String getOrderPrice() {
		return formatPrice(String.valueOf(GuidePrice));
	}

	public String getDriverPrice() {
		return formatPrice(String.valueOf(QuotedPrice));
	}

	/**
	 * Any status not listed falls back to the new-order string.
	 */
	public int getStatusRes() {
		if (OrderStatus == STATUS_NEW)
			return R.string.new_order;

		if (OrderStatus == STATUS_PRICED)
			return R.string.priced_order;

		if (OrderStatus == STATUS_DRIVER_NOT_START)
			return R.string.status_driver_not_start;

		if (OrderStatus == STATUS_DRIVER_STARTED)
			return R.string.status_driver_started;

		if (OrderStatus == STATUS_WAIT_FOR_SERVICE)
			return R.string.status_wait_for_service;

		if (OrderStatus == STATUS_SERVICE_STARTED)
			return R.string.status_service_started;

		if (OrderStatus == STATUS_SERVICE_FINISHED)
			return R.string.status_service_finished;

		if (OrderStatus == STATUS_SERVICE_SUSPEND)
			return R.string.status_service_suspend;

		if (OrderStatus == STATUS_CANCELED)
			return R.string.status_canceled;

		return R.string.new_order;
	}

	/**
	 * Trims trailing zeros only when a dot exists after the first character, e.g. "58.50" becomes
	 * "58.5" and "58.0" becomes "58." then "58"; "100" has no dot, so its zeros are kept.
	 */
	public static String formatPrice(String price) {
		if (price.indexOf('.') > 0) {
			while (price.length() > 1 && price.endsWith("0")) {
				price = price.substring(0, price.length() - 1);
			}

			if (price.endsWith("."))
				price = price.substring(0, price.length() - 1);
		}

		return price;
	}
}
