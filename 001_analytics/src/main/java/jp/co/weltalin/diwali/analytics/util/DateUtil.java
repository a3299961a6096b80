/*
 * Reads date-time strings by dropping every non-digit and strictly parsing the rest as
 * yyyyMMddHHmmss in UTC, then shifts, formats or compares the resulting instants. calcDateTime and
 * compareDateTime share the private parse, so both accept the same inputs and throw ParseException
 * on the same bad ones.
 */
package jp.co.weltalin.diwali.analytics.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日時文字列の計算・整形・比較を行うユーティリティクラス。
 * 日時文字列は区切り文字に関わらず数字 yyyyMMddHHmmss の並びとして読む。
 */
public class DateUtil {

	/**
	 * Used by both parse and calcDateTime, so shifting never crosses into the JVM's local zone.
	 */
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

	/**
	 * 日時を指定の量だけずらします。
	 * @param dateTime 日時文字列 (例: 20130101 00:00:00, 2013/01/01 00:00:05)
	 * @return ずらした日時
	 * @throws ParseException 日時として読めない場合
	 */
	public static Calendar calcDateTime(String dateTime, int years, int months, int days, int hours, int minutes, int seconds) throws ParseException {
		Calendar calendar = Calendar.getInstance(TIME_ZONE);
		calendar.setTime(parse(dateTime));
		// Fields are added from largest to smallest: 2013/01/31 plus one month gives 2013/02/28,
		// and one more day then gives 2013/03/01.
		calendar.add(Calendar.YEAR, years);
		calendar.add(Calendar.MONTH, months);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		calendar.add(Calendar.HOUR_OF_DAY, hours);
		calendar.add(Calendar.MINUTE, minutes);
		calendar.add(Calendar.SECOND, seconds);
		return calendar;
	}

	/**
	 * 日時を指定の区切り文字で整形します。("/", ":", " ") なら 2013/01/01 00:00:05
	 */
	public static String formatDateTime(Calendar calendar, String dateSeparator, String timeSeparator, String separator) {
		return String.format("%1$tY%2$s%1$tm%2$s%1$td%3$s%1$tH%4$s%1$tM%4$s%1$tS", calendar, dateSeparator, separator, timeSeparator);
	}

	/**
	 * 日時を比較します。
	 * @return b が a より後なら正、同じなら 0、前なら負
	 * @throws ParseException 日時として読めない場合
	 */
	public static int compareDateTime(String a, String b) throws ParseException {
		// The arguments are compared in reverse so the result is positive when b is later.
		return parse(b).compareTo(parse(a));
	}

	private static Date parse(String dateTime) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TIME_ZONE);
		format.setLenient(false);
		return format.parse(dateTime.replaceAll("[^0-9]", ""));
	}
}
