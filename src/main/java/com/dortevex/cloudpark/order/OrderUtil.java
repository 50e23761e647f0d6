/*
 * Helpers for parking-lock orders: tiered price calculation, duration formatting, opening-hour
 * checks, device location, and a set of server requests. Results from location and most requests
 * reach one static OrderState listener. A caller registers that listener with setBespeakOrderState
 * and then starts a request. The ServiceApi callback parses the reply body into a JSONObject and
 * forwards it to the matching listener method, or reports onAnalysisError or onNetworkError with a
 * numeric code. For pricing, getPrices turns a server record into the tier list that getPrice
 * walks, and add, mul and sub keep those sums in BigDecimal.
 */
package com.dortevex.cloudpark.order;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.cloudpark.util.EmailUtil;
import com.dortevex.cloudpark.util.LocationUtil;
import com.dortevex.life.user.User;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderUtil {
	/**
	 * Shared day-only formatter. hasTimeLong uses it to take the calendar day of a millisecond
	 * timestamp in the device's default time zone, then appends a closing hour to that day.
	 */
	private static SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 获取计价信息
	 * 
	 * @param time
	 * @param desclist
	 */
	public static double getPrice(int time, List<JSONObject> desclist) {
		// Sums a charge per tier over a list of {min,max,time,price} tiers in ascending order, as
		// built by getPrices. Zero or negative minutes cost nothing, and a null or empty list
		// gives 0.
		double price = 0;
		if (time <= 0) {
			return price;
		}
		if (desclist != null && desclist.size() > 0) {
			int len = desclist.size();
			for (int i = 0; i < len; i++) {
				// A tier that the stay fully passes is billed whole: (max-min)/time units rounded
				// up, times the tier price. With getPrices' tiers and 100 minutes, the 0–30 tier
				// adds 2 units of the first price, and the 30–180 tier then takes the partial
				// branch below.
				if (time >= desclist.get(i).optInt("max")) {
					int timeSize = desclist.get(i).optInt("time");
					int t = 0;
					int t1 = desclist.get(i).optInt("max")
							- desclist.get(i).optInt("min");
					// Each tier needs a nonzero "time". optInt returns 0 for a missing key, and
					// the modulo then throws ArithmeticException, which this method does not
					// catch.
					if (t1 % timeSize == 0) {
						t = t1 / timeSize;
					} else {
						t = t1 / timeSize + 1;
					}
					price = add(price, mul(t, desclist.get(i).optDouble("price")));
				} else if ((time > desclist.get(i).optInt("min"))
						&& (time < desclist.get(i).optInt("max"))) {
					int timeSize = desclist.get(i).optInt("time");
					int t = 0;
					// time is overwritten with the minutes inside this tier, so later tiers
					// compare against that remainder, not the original stay. Continuing the
					// 100-minute example: 100-30 = 70, and 70/30 is 2 remainder 10, so 3 units of
					// the second price are added. A stay exactly on a tier's min, such as 30,
					// skips this branch and pays only the full tiers below it.
					time = time - desclist.get(i).optInt("min");
					if (time % timeSize == 0) {
						t = time / timeSize;
					} else {
						t = time / timeSize + 1;
					}
					price = add(price, mul(t, desclist.get(i).optDouble("price")));
				}
			}
		}
		return price;
	}

	/**
	 * 获取一个基准价格
	 */
	public static double getBeasePrice(int time, JSONArray array) {
		// Returns the price of the entry whose "period" equals time, or of the last one if several
		// match, or 0 if none does. A null array or a non-object element throws inside the try,
		// and the method then returns the price found so far.
		double p = 0;
		try {
			for (int i = 0; i < array.length(); i++) {
				if (time == array.optJSONObject(i).optInt("period")) {
					p = array.optJSONObject(i).optDouble("price");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}

	/**
	 * 提供（相对）精确的加法运算。
	 * 
	 * @param d1
	 *            被加数
	 * @param d2
	 *            加数
	 * @return 两个参数的和
	 */

	public static double add(double d1, double d2) {
		// BigDecimal.valueOf goes through Double.toString, so 0.1 and 0.2 become exactly 0.1 and
		// 0.2, and the sum converts back to 0.3 rather than 0.30000000000000004. mul and sub below
		// follow the same pattern.
		BigDecimal b1 = BigDecimal.valueOf(d1);
		BigDecimal b2 = BigDecimal.valueOf(d2);
		return b1.add(b2).doubleValue();
	}

	/**
	 * 提供（相对）精确的乘法运算。
	 * 
	 * @param d1
	 *            被乘数
	 * @param d2
	 *            乘数
	 * @return 两个参数的积
	 */
	public static double mul(double d1, double d2) {
		BigDecimal b1 = BigDecimal.valueOf(d1);
		BigDecimal b2 = BigDecimal.valueOf(d2);
		return b1.multiply(b2).doubleValue();
	}

	/**
	 * 提供（相对）精确的减法运算。
	 * 
	 * @param d1
	 *            被减数
	 * @param d2
	 *            减数
	 * @return 两个参数的差
	 */
	public static double sub(double d1, double d2) {
		BigDecimal bd1 = BigDecimal.valueOf(d1);
		BigDecimal bd2 = BigDecimal.valueOf(d2);
		return bd1.subtract(bd2).doubleValue();
	}

	/**
	 * 获取时长
	 * 
	 * @param time
	 */
	public static int[] getTimes(int time) {
		// Splits minutes into {hours, minutes}: 125 gives {2, 5} and 45 gives {0, 45}. Zero is
		// reported as {0, 1}, so a duration never shows as zero minutes. Negative input falls in
		// the first branch and comes back as {0, time}.
		int[] times = new int[2];
		if (time < 60) {
			if (time == 0) {
				times[0] = 0;
				times[1] = 1;
			} else {
				times[0] = 0;
				times[1] = time;
			}
		} else {
			times[0] = time / 60;
			times[1] = time % 60;
		}
		return times;
	}

	/**
	 * Formats a count of seconds as MM:SS, or as HH:MM:SS once there is at least an hour, padding
	 * each part to two digits; a negative count is formatted by its absolute value. 3725 gives
	 * 01:02:05, 65 gives 01:05, and 0 returns 00:00 early. Hours above 99 print all their digits.
	 */
	public static String getTime(int time) {
		if (time == 0) {
			return "00:00";
		}
		if (time < 0) {
			time = Math.abs(time);
		}
		String timestirng = "";
		int hour = time / 60 / 60;
		int min = (time / 60) % 60;
		int second = (time % 60) % 60;

		if (hour > 0) {
			if (hour > 9) {
				timestirng = timestirng + hour + ":";
			} else {
				timestirng = timestirng + "0" + hour + ":";
			}
		}
		if (min > 0) {
			if (min > 9) {
				timestirng = timestirng + min + ":";
			} else {
				timestirng = timestirng + "0" + min + ":";
			}
		} else {
			timestirng = timestirng + "00:";
		}
		if (second > 9) {
			timestirng = timestirng + second;
		} else {
			timestirng = timestirng + "0" + second;
		}
		return timestirng;
	}
	/**
	 * 获取时间差
	 * @param stratTime
	 * @param endTime
	 */
	public static long getTimeOut(String stratTime, String endTime) {
		// Both strings must match yyyy-MM-dd HH:mm:ss in the default time zone. A parse failure is
		// printed and the result stays 0.
		long timeout = 0;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
		try {
			Date d1 = df.parse(endTime);
			Date d2 = df.parse(stratTime);

			long diff = d1.getTime() - d2.getTime();
			// Counts whole minutes from start to end, truncated. A positive gap under a minute is
			// raised to 1, so 10:00:00 to 10:00:45 gives 1. An end before the start returns the
			// negative minute count, for example -2 for a gap of -150 seconds, and a negative gap
			// under a minute gives 0.
			timeout = diff / 60000;
			if (timeout <= 0) {
				if(diff/1000 > 0){
					timeout = 1;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeout;
	}
	/**
	 * 获取附加价格
	 */
	public static double getOutPrice(double parkingPrice,double bespeakPrice) {
		// Returns bespeakPrice minus parkingPrice through sub, so the argument order is the
		// reverse of the subtraction.
		return sub(bespeakPrice,parkingPrice);
	}
	/**
	 * 判断是否预约时间之内
	 * @param time  预约时间
	 * @param stratHour 
	 * @param endHour
	 */
	public static boolean hasOpen(long time,int stratHour,int endHour){
		boolean open = false;
		// Date.getHours reads the hour of day in the device's default time zone. The window is
		// [stratHour, endHour): with 8 and 22, 21:59 is open and 22:00 is not, and an endHour of
		// 24 admits 23:xx. A window whose start is at or after its end never opens, and -1 in
		// either bound marks it closed.
		Date date=new Date(time);  
		int h=date.getHours(); 
		if(stratHour != -1 && endHour != -1){
			if(h >= stratHour){
				if(h < endHour){
					open =true;
				}
			}
		}else{
			open = false;
		}
		return open;
	}
	/**
	 * Returns false when the time left from user (epoch milliseconds) until endTime o'clock on the
	 * same day is at least usetime minutes, and true otherwise. So true means the requested
	 * duration does not fit before closing. A parse failure also leaves true.
	 */
	public static boolean hasTimeLong(long user,int endTime,int usetime){
		boolean timelong = true;
		try{
			String currendDay = mFormat.format(user);
			String endstring = "";
			// Hour 24 is written as 23:59, so the limit stays on the same calendar day as user.
			if(endTime == 24){
				endstring = currendDay +" "+ (endTime -1) + ":"+"59";
			}else{
				endstring = currendDay +" "+ endTime + ":"+"00";
			}
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date date = df.parse(endstring);
			Calendar cal = Calendar.getInstance();
	        cal.setTime(date);
			long comparetime = cal.getTimeInMillis();
			
			// Example: user at 21:10 with endTime 22 and usetime 60 leaves 50 minutes, below 60,
			// so the method returns true. If user is already past the end time, restime is
			// negative, and for any usetime of 0 or more the result is true as well.
			long restime = comparetime - user;
			// The product is computed in int before widening to long, so usetime must stay below
			// 35792 minutes for it to keep its value.
			long usetimeout = usetime * 60 *1000;
			if(restime >= usetimeout){
				timelong = false;
			}else{
				timelong = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return timelong;
	}
	/**
	 * 判断是否安装指定APP
	 * @param context
	 * @param packageName
	 */
	public static boolean isAvilible(Context context, String packageName) {
		// Collects the name of every package the manager returns with flags 0 and checks
		// packageName for an exact match. A null list gives false.
		final PackageManager packageManager = context.getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		List<String> packageNames = new ArrayList<String>();
		
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		return packageNames.contains(packageName);
	}

	// 获取百度地图定位信息
	private static BDLocationListener mLocationListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Keeps the latest fix, forwards its longitude and latitude to the listener, and stops
			// the client, so one request yields one Baidu fix. A null location is stored but not
			// forwarded, and the client is left running.
			mLocation = location;
			if (mLocation != null) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onLocationSuccess(location.getLongitude(),
							location.getLatitude());
				if (mLocationClient != null)
					mLocationClient.stop();
			}
		}
	};
	/**
	 * Client created by the latest location() call; the listener above stops it after the first
	 * non-null fix.
	 */
	private static LocationClient mLocationClient;
	/**
	 * Set by the listener on each delivery and read only inside it.
	 */
	private static BDLocation mLocation;

	public static void location(Context context) {
		if (mLocationClient != null) {
			mLocationClient = null;
		}
		// Each call builds a new client and registers the same shared listener on it.
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(mLocationListener);
		LocationClientOption option = new LocationClientOption();
		// bd09ll asks for Baidu's own latitude/longitude system, so fixes from this path come in
		// those coordinates. A scan span of 0 requests a single fix rather than periodic updates.
		option.setCoorType("bd09ll");
		option.setScanSpan(0);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		//同时通过 LocationUtil 获取 GPS 位置
		getGPS(context);
	}
	/**
	 * Takes a position from LocationUtil right away and reports it through the same
	 * onLocationSuccess, and reports nothing when LocationUtil returns null. A listener can
	 * therefore get two reports per location() call, one from each source, and should not assume
	 * which arrives first.
	 */
	private static void getGPS(Context context){
		LatLng gps = LocationUtil.getGPS(context);
		if(gps != null){
			if(mBespeakOrderState != null)
				mBespeakOrderState.onLocationSuccess(gps.longitude,gps.latitude);
		}
	}

	/**
	 * 获取地锁数据
	 * 
	 * @param parkiglockid
	 */
	public static void getParkingOnId(String parkiglockid) {
		// Fetches one parking lock by id. The "record" object goes to onParkinglockInfoSuccess, or
		// null if that key is absent, and the prices argument is always null. A body that is not a
		// JSON object gives onAnalysisError(1), and a failed request gives onNetworkError(1).
		ServiceApi.getParkingInfoOnId(parkiglockid, new Callback() {
			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					// Here and in every request below, the HTTP status is not checked: any body
					// that parses as a JSON object reaches the success path.
					JSONObject json = new JSONObject(response.body().string());
					JSONObject parkingObject = json.optJSONObject("record");
					if (mBespeakOrderState != null)
						mBespeakOrderState.onParkinglockInfoSuccess(
								parkingObject, null);
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取地锁详情",e);
					if (mBespeakOrderState != null)
						mBespeakOrderState.onAnalysisError(1);
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onNetworkError(1);
			}
		});

	}

	/**
	 * 获取计价详情
	 * 
	 * @param json
	 */
	public static List<JSONObject> getPrices(JSONObject json) {
		// Builds the fixed five-tier table that getPrice walks. The tiers bill 0–30 minutes per
		// 15, 30–180 per 30, then 180–360, 360–720 and 720 upward per 60, with prices from
		// rentperiodprice1st to 5th. The max of 999999999 serves as the open upper bound. A
		// missing price key reads as NaN, which JSONObject.put rejects with JSONException, so the
		// list comes back with only the tiers before it.
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONObject js0 = new JSONObject();
			js0.put("min", 0);
			js0.put("max", 30);
			js0.put("time", 15);
			js0.put("price", json.optDouble("rentperiodprice1st"));
			list.add(js0);

			JSONObject js1 = new JSONObject();
			js1.put("min", 30);
			js1.put("max", 180);
			js1.put("time", 30);
			js1.put("price", json.optDouble("rentperiodprice2nd"));
			list.add(js1);

			JSONObject js2 = new JSONObject();
			js2.put("min", 180);
			js2.put("max", 360);
			js2.put("time", 60);
			js2.put("price", json.optDouble("rentperiodprice3rd"));
			list.add(js2);

			JSONObject js3 = new JSONObject();
			js3.put("min", 360);
			js3.put("max", 720);
			js3.put("time", 60);
			js3.put("price", json.optDouble("rentperiodprice4th"));
			list.add(js3);

			JSONObject js4 = new JSONObject();
			js4.put("min", 720);
			js4.put("max", 999999999);
			js4.put("time", 60);
			js4.put("price", json.optDouble("rentperiodprice5th"));
			list.add(js4);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获取计价详情描述
	 * 
	 * @param json
	 */
	public static List<String> getDesc(JSONObject json) {
		// Builds one display line per getPrices tier, in the same order. optString keeps the
		// server's text form of each price.
		List<String> list = new ArrayList<String>();
		list.add("0~半小时内，" + json.optString("rentperiodprice1st") + "（元/15分钟）");
		list.add("半小时~3小时内，" + json.optString("rentperiodprice2nd") + "（元/30分钟）");
		list.add("3小时~6小时内，" + json.optString("rentperiodprice3rd") + "（元/小时）");
		list.add("6小时~12小时内，" + json.optString("rentperiodprice4th") + "（元/小时）");
		list.add("超过12小时，" + json.optString("rentperiodprice5th") + "（元/小时）");
		return list;
	}

	/**
	 * 获取钱包信息
	 * 
	 * @param context
	 */
	public static void getBalanceInfo(Context context) {
		// Requests wallet data for the id from User.get(context) and hands the whole reply object
		// to onBalanceInfoSuccess. Both error paths use code 2.
		ServiceApi.getBalanceInfo(User.get(context).getUserId(), new Callback() {
			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					if (mBespeakOrderState != null)
						mBespeakOrderState.onBalanceInfoSuccess(json);
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取钱包信息",e);
					if (mBespeakOrderState != null)
						mBespeakOrderState.onAnalysisError(2);
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onNetworkError(2);
			}
		});
	}

	/**
	 * 预约/租赁
	 * 
	 * @param parkinglockId
	 * @param allBespeaMinute
	 * @param allLeaseMinute
	 */
	public static void bespeakParking(Context context, String parkinglockId,
			String allBespeaMinute, String allLeaseMinute) {
		// Creates a reservation or lease for one lock, with both minute counts passed to
		// ServiceApi as strings unchanged. Parse and network errors use code 3.
		ServiceApi.bespeakOrLeaseParking(User.get(context).getUserId(),
				parkinglockId, allBespeaMinute, allLeaseMinute, new Callback() {
					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState
										.onBespeakParkingSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("生成预约订单",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onAnalysisError(3);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(3);
					}
				});
	}

	/**
	 * 取消预约订单
	 * 
	 * @param context
	 * @param orderid
	 */
	public static void cancelBespeakOrder(Context context, String orderid) {
		ServiceApi.cancelBespeakOrder(User.get(context).getUserId(), orderid,
				new Callback() {
					// A parse failure here is logged, mailed and reported through onNetworkError(4),
					// the same code as a failed request.
					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState
										.onCancelBespeakOrderSussecc(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("取消预约",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onNetworkError(4);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(4);
					}
				});
	}

	/**
	 * 预约转租赁
	 * 
	 * @param context
	 * @param orderid
	 */
	public static void leaseParkingLock(Context context, String orderid) {
		// Converts a reservation into a lease. Its codes are shifted: a parse failure reports
		// onAnalysisError(4) but a failed request reports onNetworkError(5), so listeners must
		// read the two codes separately.
		ServiceApi.leaseParkingLock(User.get(context).getUserId(), orderid,
				new Callback() {
					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState
										.onLeaseParkingLockSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("预约租赁车位锁",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onAnalysisError(4);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(5);
					}
				});
	}

	/**
	 * 普通租赁
	 * 
	 * @param context
	 * @param parkiglockid
	 * @param time
	 */
	public static void leaseNormalParkingLock(Context context,
			String parkiglockid, String time) {
		// Plain lease of a lock for time. It shares onLeaseParkingLockSuccess with
		// leaseParkingLock and differs from it only in its error codes, 5 for parse and 6 for
		// network.
		ServiceApi.normalLeaseParking(User.get(context).getUserId(),
				parkiglockid, time, new Callback() {

					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState
										.onLeaseParkingLockSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("普通租赁",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onAnalysisError(5);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(6);
					}
				});
	}

	/**
	 * 订单结算(从租赁到结算）
	 * 
	 * @param context
	 * @param orderid
	 */
	public static void finshOrder(Context context, String orderid) {
		// Settles a leased order. A parse failure reports onAnalysisError(6) without the EmailUtil
		// report most other requests send, and a network failure reports onNetworkError(7).
		ServiceApi.finishOrder(User.get(context).getUserId(), orderid,
				new Callback() {
					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState.onFinishOrderSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							if (mBespeakOrderState != null)
								mBespeakOrderState.onAnalysisError(6);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(7);
					}
				});
	}

	/**
	 * 普通订单结算
	 * 
	 * @param context
	 * @param orderid
	 */
	public static void normalOrderFinsh(Context context, String orderid) {
		// Settles a plain order through a separate ServiceApi call but the same
		// onFinishOrderSuccess. It uses codes 7 for parse and 8 for network.
		ServiceApi.normalFinishOrder(User.get(context).getUserId(), orderid,
				new Callback() {
					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState.onFinishOrderSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("上锁结算",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onAnalysisError(7);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(8);
					}
				});
	}

	/**
	 * 获取当前订单信息：预约未支付、正在进行中的租赁订单
	 * 
	 * @param context
	 */
	public static void getCurrentOrderInfo(Context context) {
		// Fetches the user's current reservation or lease. Both error paths use code 9.
		ServiceApi.getCurrentOrder(User.get(context).getUserId(),
				new Callback() {

					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState.onOrderInfoSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("获取当前订单信息",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onAnalysisError(9);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(9);
					}
				});

	}

	/**
	 * 获取蓝牙设备
	 * 
	 * @param mac
	 */
	public static void getBluetoothDeviceInfo(String mac) {
		// Looks up a lock device by its Bluetooth MAC. Both error paths use code 10.
		ServiceApi.queryDeviceInfo(mac, new Callback() {
			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					if (mBespeakOrderState != null)
						mBespeakOrderState.onBluetoothDeviceInfoSuccess(json);
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取蓝牙信息",e);
					if (mBespeakOrderState != null)
						mBespeakOrderState.onAnalysisError(10);
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onNetworkError(10);
			}
		});

	}

	/**
	 * 获取预约租赁价格
	 */
	public static void getLeaseBeasePrice() {
		// Loads the reservation price table and passes its "records" array, or null if absent, to
		// onBeasePriceSuccess, from where it can be given to getBeasePrice. A parse error uses
		// code 10, the same as getBluetoothDeviceInfo, and a network error uses 11.
		ServiceApi.getBespeakPrice(new Callback() {
			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					JSONArray array = json.optJSONArray("records");
					if (mBespeakOrderState != null)
						mBespeakOrderState.onBeasePriceSuccess(array);
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("获取预约价格",e);
					if (mBespeakOrderState != null)
						mBespeakOrderState.onAnalysisError(10);
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onNetworkError(11);
			}
		});
	}
	/**
	 * Extends a lease. Unlike the other order requests it takes the user id as an argument instead
	 * of reading it from User. Both error paths use code 12.
	 */
	public static void addTime(String userId,String time,String orderId){
		ServiceApi.addLeaseTime(userId, time, orderId, new Callback() {
			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					if (mBespeakOrderState != null)
						mBespeakOrderState.onAddTimeSuccess(json);
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("延迟租赁时间",e);
					if (mBespeakOrderState != null)
						mBespeakOrderState.onAnalysisError(12);
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onNetworkError(12);
			}
		});
	}

	/**
	 * 更新蓝牙状态
	 * 
	 * @param bleMac
	 * @param lockSate
	 * @param battery
	 * @param faultSate
	 */
	public static void upDataBluetoothDevicesState(String bleMac,
			String lockSate, String battery, String faultSate) {
		// Only non-null arguments are put into the map given to ServiceApi, so a null argument
		// leaves that key out entirely.
		Map<String, String> args = new HashMap<String, String>();
		if (bleMac != null)
			args.put("parkinglockmac", bleMac);
		if (lockSate != null)
			args.put("leverstatus", lockSate);
		if (battery != null)
			args.put("batterypower", battery);
		if (faultSate != null)
			args.put("faultstatus", faultSate);
		ServiceApi.upDataBluetoothDeviceState(args, new Callback() {
			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					// The reply is parsed and discarded, and failures are silent: this request
					// never reaches the listener.
					JSONObject json = new JSONObject(response.body().string());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
			}
		});
	}

	/**
	 * 获取订单详情
	 * 
	 * @param orderId
	 *            订单id
	 */
	public static void getOrderDetails(String orderId) {
		// Fetches one order by id and passes its "record" object to onOrderDetailsSuccess. Parse
		// and network failures both report onNetworkError(13).
		ServiceApi.getOrderOnId(orderId, new Callback() {

			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					JSONObject order = json.optJSONObject("record");
					if (mBespeakOrderState != null)
						mBespeakOrderState.onOrderDetailsSuccess(order);
				} catch (Exception e) {
					e.printStackTrace();
					EmailUtil.sendEmailException("订单详情",e);
					if (mBespeakOrderState != null)
						mBespeakOrderState.onNetworkError(13);
				}
			}

			@Override
			public void onFailure(Call arg0, IOException e) {
				if (mBespeakOrderState != null)
					mBespeakOrderState.onNetworkError(13);
			}
		});
	}

	/**
	 * Sends a new state for an order and forwards the reply to onOrderPhoneHolderSuccess. Parse
	 * and network failures both report onNetworkError(14), so the listener cannot tell them apart.
	 */
	public static void upDataPhoneHonderOrderState(String orderid, String state) {
		ServiceApi.upDataPhoneHonderOrderState(orderid, state,
				new Callback() {
					@Override
					public void onResponse(Call arg0, Response response)
							throws IOException {
						try {
							JSONObject json = new JSONObject(response.body()
									.string());
							if (mBespeakOrderState != null)
								mBespeakOrderState
										.onOrderPhoneHolderSuccess(json);
						} catch (Exception e) {
							e.printStackTrace();
							EmailUtil.sendEmailException("魔夹同步",e);
							if (mBespeakOrderState != null)
								mBespeakOrderState.onNetworkError(14);
						}
					}

					@Override
					public void onFailure(Call arg0, IOException e) {
						if (mBespeakOrderState != null)
							mBespeakOrderState.onNetworkError(14);
					}
				});
	}
	// ----------------------回调函数------------------------------------------
	private static OrderState mBespeakOrderState;

	/**
	 * 设置回调
	 * 
	 * @param bespaekOrderState
	 */
	public static void setBespeakOrderState(OrderState bespaekOrderState) {
		// Replaces the single static listener. Each forwarded result goes to whichever listener is
		// set when the reply arrives, including replies to requests started under an earlier
		// listener, and is dropped if none is set.
		mBespeakOrderState = bespaekOrderState;
	}

	/**
	 * Receiver for the forwarded results. onNetworkError and onAnalysisError carry the
	 * request-specific codes given on each request method. The same number can come from different
	 * requests: analysis code 4 from leaseParkingLock and network code 4 from cancelBespeakOrder.
	 */
	public interface OrderState {
		public void onParkinglockInfoSuccess(JSONObject parkingLockData,
				JSONArray prices);

		public void onNetworkError(int code);

		public void onAnalysisError(int code);

		public void onBalanceInfoSuccess(JSONObject json);

		public void onBespeakParkingSuccess(JSONObject json);

		public void onCancelBespeakOrderSussecc(JSONObject json);

		public void onLeaseParkingLockSuccess(JSONObject json);

		public void onFinishOrderSuccess(JSONObject json);

		public void onOrderInfoSuccess(JSONObject json);

		public void onOrderDetailsSuccess(JSONObject order);

		public void onBluetoothDeviceInfoSuccess(JSONObject json);

		public void onBeasePriceSuccess(JSONArray array);

		public void onAddTimeSuccess(JSONObject json);

		public void onLocationSuccess(double longitude, double latitude);

		public void onOrderPhoneHolderSuccess(JSONObject json);
	}

}
