/*
 * Models one driver order and turns it into text for display. The JSON constructor fills the
 * fields from a server object, parses the time strings into Dates and, for day-rent orders, builds
 * and sorts the per-day details. The helpers then read that state to answer status and product
 * questions, choose string resources and format prices. The same Order instance is also changed
 * outside this class: OrderActivity sets OrderStatus, StatusChanged, ServiceStartTime and the
 * location list when service starts.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.solrelix.driverapp.utils.DateHelper;

public class Order {
	public static final int STATUS_NEW = 1;
	public static final int STATUS_PRICED = 2;
	public static final int STATUS_DRIVER_NOT_START = 3;
	public static final int STATUS_DRIVER_STARTED = 4;
	public static final int STATUS_WAIT_FOR_SERVICE = 5;
	public static final int STATUS_SERVICE_STARTED = 6;
	public static final int STATUS_SERVICE_FINISHED = 7;
	public static final int STATUS_CANCELED = 99;
	public static final int STATUS_SERVICE_SUSPEND = 10;
	
	//产品
	public static final int DriverOrderProductTypeJieJi = 1; //接机
	public static final int DriverOrderProductTypeSongJi = 2; //送机
	public static final int DriverOrderProductTypeJieZhan = 3; //接站
	public static final int DriverOrderProductTypeSongZhan = 4; //送站
	public static final int DriverOrderProductTypeJieSongJi = 5;//接送机
	public static final int DriverOrderProductTypeDayRentCustom = 10;//包车
	public static final int DriverOrderProductTypeDayRentShiNei = 20;//市内
	public static final int DriverOrderProductTypeDayRentKuaChen = 30;//跨城

	//订单
	public static final int DriverOrderTypeCtripTransferOrder = 1;//携程转单
	public static final int DriverOrderTypeTCTransferOrder = 2;
	public static final int DriverOrderTypeDayRent = 3;//日租订单
	
	/**
	 * These initial values stay in place when the no-argument constructor is used, and for
	 * optional keys missing from the JSON.
	 */
	public String OrderID = "123456";
	public String OrderNO = "123456";
	public String PassengerName = "测试乘客";
	public String PassengerMobile = "13800000000";
	public int ProductType = DriverOrderProductTypeJieSongJi;
	
	public int OrderType = DriverOrderTypeCtripTransferOrder;
	public int UseDays = 1;

	public String UseTime = "12-10 12:23";
	/**
	 * Set only by the JSON constructor from UseTime; it stays null if parsing fails, and
	 * getUseTime then passes UseTime to DateHelper.formatShortDate as the fallback text.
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
	public double GuidePrice = 58;
	public double QuotedPrice = 0;
	public String Currency = "CNY";
	public String Flt = "";
	public String Remark;
	public boolean NeedQuote = true;
	public boolean ShowPrice = true;
	public boolean DirectAssign = false;
	

	/**
	 * Set to true when the status is changed locally, on both this order and its copy in the
	 * global lists (see OrderActivity.checkOrderListStatus).
	 */
	public boolean StatusChanged = false;
	public int OrderStatus = STATUS_NEW;	
	/**
	 * ServiceStartTime holds epoch milliseconds: it comes from Date.getTime() when parsed and from
	 * System.currentTimeMillis() when service starts. A value of 0 means unset.
	 */
	public long DriverStartTime = 0;
	public long DriverArriveTime = 0;	
	public long ServiceStartTime = 0;	
	public long ServiceEndTime = 0;
	public double ServiceDistance = 0.0;	
	public double DrivingDistance = 0.0;
	public double DrivingDuration = 0.0;	
	
	public int DayRentAssignType = 0;//2为行程模式，其余为套餐模式
	
	public double UserDistancePrice = 0.0;
	public double UserTimePrice = 0.0;
	public double DriverDistancePrice = 0.0;
	public double DriverTimePrice = 0.0;
	
	
	
	
	
	/**
	 * OrderActivity.startOrderService replaces this with a clone of the global location and also
	 * appends it to mLocations, so the last element of mLocations is the same object.
	 */
	public LocationInfo mLatestLocation = new LocationInfo();	
	public List<LocationInfo> mLocations = new ArrayList<LocationInfo>();
	public List<OrderDayDetail> mOrderDayDetails = new ArrayList<OrderDayDetail>();
	
	public Order(){
		
	}
	
	
	/**
	 * Required keys are read with get* calls, which throw JSONException when the key is absent.
	 * The catch stops parsing at that key, so later fields keep their defaults and no exception
	 * reaches the caller. Optional keys are guarded with has().
	 */
	public Order(JSONObject jsonObj) {
		try {
			
			OrderID = jsonObj.getString("OrderID");
			OrderNO = jsonObj.getString("OrderNO");
			PassengerName = jsonObj.getString("PassengerName");
			PassengerMobile = jsonObj.getString("PassengerMobile");
			ProductType = jsonObj.getInt("ProductType");
			
			if(jsonObj.has("OrderType")){
				OrderType = jsonObj.getInt("OrderType");	
			}
			if(jsonObj.has("UseDays")){
				UseDays = jsonObj.getInt("UseDays");
			}

			UseTime = jsonObj.getString("UseTime");
			
			// Without a deadline the order uses its use time, so isExpired becomes true once the
			// use time has passed.
			if(jsonObj.has("OfferDeadLine")){
				OfferDeadLine = jsonObj.getString("OfferDeadLine");
			}
			else{
				OfferDeadLine = UseTime;				
			}
			
			UseTimeDate = DateHelper.parseDate(UseTime);
			OfferDeadLineDate = DateHelper.parseDate(OfferDeadLine);
			
			CarTypeName = jsonObj.getString("CarTypeName");
			
			StartAddr = jsonObj.getString("StartAddr");
			StartLat = jsonObj.getDouble("StartLat");
			StartLon = jsonObj.getDouble("StartLon");

			EndAddr = jsonObj.getString("EndAddr");
			EndLat = jsonObj.getDouble("EndLat");
			EndLon = jsonObj.getDouble("EndLon");

			GuidePrice = jsonObj.getDouble("GuidePrice");
			QuotedPrice = jsonObj.getDouble("QuotedPrice");
			Currency = jsonObj.getString("Currency");
			
			if(jsonObj.has("Flt")){
				Flt = jsonObj.getString("Flt");
			}

			
			// ServiceStartTime changes only when the string is non-empty and DateHelper returns a
			// Date; otherwise it stays 0.
			if(jsonObj.has("StartServiceTime")){
				String sst = jsonObj.getString("StartServiceTime");
				if(!TextUtils.isEmpty(sst)){					
					Date date = DateHelper.parseDate(sst);
					if(date != null){
						ServiceStartTime = date.getTime();
					}
				}
			}
			
			OrderStatus = jsonObj.getInt("OrderStatus");
			NeedQuote = jsonObj.getBoolean("NeedQuote");
			ShowPrice = jsonObj.getBoolean("ShowPrice");
			DirectAssign = jsonObj.getBoolean("DirectAssign");
			
			DrivingDistance = jsonObj.getDouble("DrivingDistance");
			DrivingDuration = jsonObj.getDouble("DrivingDuration");
			
			if(jsonObj.has("DayRentAssignType")){
				DayRentAssignType = jsonObj.getInt("DayRentAssignType");
			}
			
			if(jsonObj.has("UserDistancePrice")){
				UserDistancePrice = jsonObj.getDouble("UserDistancePrice");
			}
			
			if(jsonObj.has("UserTimePrice")){
				UserTimePrice = jsonObj.getDouble("UserTimePrice");
			}
			
			if(jsonObj.has("DriverDistancePrice")){
				DriverDistancePrice = jsonObj.getDouble("DriverDistancePrice");
			}
			
			if(jsonObj.has("DriverTimePrice")){
				DriverTimePrice = jsonObj.getDouble("DriverTimePrice");
			}
			
			
			
			
			if(jsonObj.has("Remark")){
				Remark = jsonObj.getString("Remark");				
			}

			// isDayRent() reads OrderType, so this block must run after OrderType is parsed above.
			// Non-day-rent orders never fill mOrderDayDetails.
			if(isDayRent() && jsonObj.has("DayDetails")){
				JSONObject jsonObject;
				JSONArray jsonArray = jsonObj.getJSONArray("DayDetails");
				for (int i = 0; i < jsonArray.length(); i++) {
				    // opt returns null for an index out of range and does not throw; each element
				    // is cast to JSONObject and passed to OrderDayDetail.
				    jsonObject = (JSONObject) jsonArray.opt(i);
				    OrderDayDetail detail = new OrderDayDetail(jsonObject);
				    mOrderDayDetails.add(detail);				    
				}
				
				// The sort fixes the scan order that getCurrentDayDetail and isDayRentFinished
				// use.
				if(mOrderDayDetails.size() > 1){
					Collections.sort(mOrderDayDetails,OrderDayDetail.ORDERDAYDETAIL_COMPARATOR);
				}
			}
			
			
		} catch (JSONException e) {

		}
	}
	
	/**
	 * Returns the raw QuotedPrice; getDriverPrice returns the same value formatted as text.
	 */
	public double getDriverMoney(){
		return QuotedPrice;
	}
	
	/**
	 * Returns false when there are no day details, so a non-day-rent order never counts as
	 * finished. It returns true only when every detail has IsFinished set.
	 */
	public boolean isDayRentFinished(){
		if(mOrderDayDetails.size() > 0){
			for(int i = 0; i < mOrderDayDetails.size(); i++){
				if(!mOrderDayDetails.get(i).IsFinished){
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * A single detail is returned even if it is finished. With several, it returns the first
	 * unfinished one in the sorted order. It returns null when the list is empty or when all of
	 * several details are finished.
	 */
	public OrderDayDetail getCurrentDayDetail(){
		if(mOrderDayDetails.size() == 1){
			return mOrderDayDetails.get(0);
		}		
		else if(mOrderDayDetails.size() > 1){
			for(int i = 0; i < mOrderDayDetails.size(); i++){
				if(!mOrderDayDetails.get(i).IsFinished){
					return mOrderDayDetails.get(i);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A null deadline (not parsed) never counts as expired. The comparison is against the device
	 * clock at the moment of the call.
	 */
	public boolean isExpired(){
		return OfferDeadLineDate != null && OfferDeadLineDate.before(new Date());
	}
	
	/**
	 * UseDays 0 is shown as a half day: 0 gives "0.5" and 3 gives "3".
	 */
	public String getUseDays(){
		return UseDays == 0 ? "0.5" : String.valueOf(UseDays);		
	}
	
	public String getUseDaysDes(){
		return "租用天数：" + getUseDays() + "天";		
	}
	
	/**
	 * Uses the default double formatting, unlike formatPrice: 2.5 and 60.0 give "2.5/公里  60.0/小时".
	 */
	public String getDriverTimeDistancePrice(){
		return String.valueOf(DriverDistancePrice) + "/公里  " + DriverTimePrice + "/小时";
	}
	
	public boolean isDayRentXingChengMouShi(){
		return DayRentAssignType == 2;
	}
	
	/**
	 * True for the states between driver assignment and completion, including a suspended service.
	 * New, priced, finished and canceled orders return false.
	 */
	public boolean isServicing(){
		return OrderStatus == STATUS_DRIVER_NOT_START || 
				OrderStatus == Order.STATUS_DRIVER_STARTED ||
				OrderStatus == Order.STATUS_WAIT_FOR_SERVICE || 
				OrderStatus == Order.STATUS_SERVICE_STARTED ||
				OrderStatus == Order.STATUS_SERVICE_SUSPEND;
	}

	public boolean isServiceStarted(){
		return OrderStatus == Order.STATUS_SERVICE_STARTED;		
	}
	
	public String getUseTime(Context context) {
		return DateHelper.formatShortDate(context, UseTimeDate, UseTime);
	}
	public String getOfferDeadLine(Context context){
		return DateHelper.formatShortDate(context, OfferDeadLineDate, OfferDeadLine);		
	}
	
	public boolean isDayRent(){
		return OrderType == Order.DriverOrderTypeDayRent;		
	}
	
	public boolean isJieSongJi(){
		return ProductType == DriverOrderProductTypeJieJi ||
			ProductType == DriverOrderProductTypeSongJi ||
			ProductType == DriverOrderProductTypeJieZhan ||
			ProductType == DriverOrderProductTypeSongZhan ||
			ProductType == DriverOrderProductTypeJieSongJi;
	}
	
	
	public boolean isHuoChe(){
		return ProductType == DriverOrderProductTypeJieZhan ||
			ProductType == DriverOrderProductTypeSongZhan;
	}
	
	
	/**
	 * Any unmatched ProductType, including DriverOrderProductTypeJieSongJi itself, falls back to
	 * R.string.jiesongji.
	 */
	public String getProductType(Context context){
		int resid = R.string.jiesongji;
		if(ProductType == DriverOrderProductTypeJieJi)
		{
			resid = R.string.jieji;
		}
		else if(ProductType == DriverOrderProductTypeSongJi)
		{
			resid = R.string.songji;
			
		}
		else if(ProductType == DriverOrderProductTypeJieZhan)
		{
			resid = R.string.jiezhan;
		}
		else if(ProductType == DriverOrderProductTypeSongZhan)
		{
			resid = R.string.songzhan;
		}
		else if(ProductType == DriverOrderProductTypeDayRentCustom)
		{
			resid = R.string.dingzhibaoche;
		}
		else if(ProductType == DriverOrderProductTypeDayRentShiNei)
		{
			resid = R.string.shineibaoche;
		}		
		else if(ProductType == DriverOrderProductTypeDayRentKuaChen)
		{
			resid = R.string.kuachenyongche;
		}
		return context.getString(resid);
	}
		
	public String getOrderPrice() {
		return formatPrice(String.valueOf(GuidePrice));
	}
	
	public String getDriverPrice(){
		return formatPrice(String.valueOf(QuotedPrice));		
	}

	
	/**
	 * Trims trailing zeros only after a decimal point: "58.0" becomes "58.", then "58"; "12.50"
	 * becomes "12.5"; "100" has no point and stays "100".
	 */
	public static String formatPrice(String price){
		String result = price;
		int i = result.indexOf('.');
		// i > 0 requires at least one digit before the point, so a string starting with "." is
		// returned unchanged.
		if(i > 0){
			while(result.length() > 1 && result.endsWith("0")){
				result = result.substring(0, result.length()-1);
			}
			if(result.endsWith(".")){
				result = result.substring(0, result.length()-1);				
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns a string resource id instead of text. Any status not listed keeps
	 * R.string.new_order.
	 */
	public int getStatusRes(){
		int id = R.string.new_order;
		if(OrderStatus == Order.STATUS_NEW){
			id = R.string.new_order;
		}
		else if(OrderStatus == Order.STATUS_PRICED){
			id = R.string.priced_order;
		}
		else if(OrderStatus == Order.STATUS_DRIVER_NOT_START){
			id = R.string.status_driver_not_start;
		}
		else if(OrderStatus == Order.STATUS_DRIVER_STARTED){
			id = R.string.status_driver_started;			
		}
		else if(OrderStatus == Order.STATUS_WAIT_FOR_SERVICE){
			id = R.string.status_wait_for_service;			
		}
		else if(OrderStatus == Order.STATUS_SERVICE_STARTED){
			id = R.string.status_service_started;			
		}
		else if(OrderStatus == Order.STATUS_SERVICE_FINISHED){
			id = R.string.status_service_finished;			
		}
		else if(OrderStatus == Order.STATUS_SERVICE_SUSPEND){
			id = R.string.status_service_suspend;			
		}
		else if(OrderStatus == Order.STATUS_CANCELED){
			id = R.string.status_canceled;			
		}
		
		return id;
	}
	
}
