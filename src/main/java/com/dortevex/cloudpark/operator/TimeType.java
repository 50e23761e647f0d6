package com.dortevex.cloudpark.operator;

/**
 * 时间类型
 * 
 */
public class TimeType {
	/**
	 * Values compared with SelectorTimeActivity's TIME_TYPE result, ignoring case.
	 */
	public static String YEAR="year";//年
	public static String MONTH="month";//月
	public static String DAY="day";//日

}
