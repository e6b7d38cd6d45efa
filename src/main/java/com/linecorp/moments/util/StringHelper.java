/*
 * Formats strings for display: relative times from localized plural resources, locale-dependent
 * dates, comma-grouped counts and hashtags. It also counts graphemes, compares strings while
 * tolerating null, and does UTF-8 URL encoding. All methods are static, and the fields are
 * constants.
 */
package com.linecorp.moments.util;

import android.content.Context;
import android.content.res.Resources;

import com.linecorp.moments.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import jp.naver.common.android.notice.commons.StringUtils;

public class StringHelper {
    public static final String EMPTY_STRING = "";

	private static final long ONE_SECOND = 1000;
	private static final long ONE_MINUTE = ONE_SECOND*60;
	private static final long ONE_HOUR = ONE_MINUTE*60;
	private static final long ONE_DAY = ONE_HOUR*24;
	private static final long ONE_WEEK = ONE_DAY*7;
	private static final NumberFormat COMMAS_FORMAT = new DecimalFormat("###,###");

	/**
	 * Picks the largest unit that elapsed has reached: 125,000 ms is past one minute but under an
	 * hour, so it gives 2 in the minute plural. A negative elapsed, meaning a future time, counts
	 * as now, and a week or more shows the absolute date.
	 */
	public static String getElapsedTime(final long then, Context context) {
		Resources rs = context.getResources();
		String elapsedTime;

		long now = System.currentTimeMillis();
		final long elapsed = now - then;
		
		if (elapsed < ONE_MINUTE) {
			elapsedTime = rs.getString(R.string.tm_now);
		} else if (elapsed < ONE_HOUR) {
			int mins = (int)Math.floor(elapsed / ONE_MINUTE);
			elapsedTime = rs.getQuantityString(R.plurals.tm_min_plural, mins, mins);
		} else if (elapsed < ONE_DAY) {
			int hours = (int)Math.floor(elapsed / ONE_HOUR);
			elapsedTime = rs.getQuantityString(R.plurals.tm_hour_plural, hours, hours);
		} else if (elapsed < ONE_WEEK) {
			int days = (int)Math.floor(elapsed / ONE_DAY);
			elapsedTime = rs.getQuantityString(R.plurals.tm_day_plural, days, days);
		} else {
			int formatType = DateFormat.MEDIUM;
			// When the default language is Japanese, dates use the long style; other languages use
			// medium.
			if (Locale.JAPAN.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())){
				formatType = DateFormat.LONG;
			} else {
				formatType = DateFormat.MEDIUM;
			}
			DateFormat formatter = DateFormat.getDateInstance(formatType, Locale.getDefault());
			elapsedTime = formatter.format(then);
		}

		return elapsedTime;
	}

	public static String getRestrictedTime(final long then) {
		int formatType = DateFormat.MEDIUM;
		if (Locale.JAPAN.getLanguage().equalsIgnoreCase(Locale.getDefault().getLanguage())){
			formatType = DateFormat.LONG;
		} else {
			formatType = DateFormat.MEDIUM;
		}
		DateFormat formatter = DateFormat.getDateInstance(formatType, Locale.getDefault());
		return formatter.format(then);
	}
	
	public static String getFormattedCount(float base) {
		return addCommas(base);
	}
	
	/**
	 * Rounds to a whole number with thousands grouping; in an English locale, 1234567.8f gives
	 * 1,234,568.
	 */
	public static String addCommas(float base) {
		return COMMAS_FORMAT.format(base);
	}

	public static String getTagString(String base) {
		 return "#" + base;
	}

	/**
	 * The count goes through the float overload, and the suffix is not localized.
	 */
	public static String getFormattedPostCount(int base) {
		 return addCommas(base) + " posts";
	}
	
	private static final int ONE_THOUSAND = 1000;
	private static final int ONE_MILLION = ONE_THOUSAND*ONE_THOUSAND;
	private static final int ONE_BILLION = ONE_MILLION + ONE_THOUSAND;
	
	/**
	 * Counts user-perceived characters: each next() reaches one more boundary, so an empty string
	 * gives 0.
	 */
	public static int getGraphemeLength(final String text) {
		BreakIterator it = BreakIterator.getCharacterInstance();
		it.setText(text);

		int count = 0;
		while (it.next() != BreakIterator.DONE) {
			++count;
		}
		return count;
	}

	/**
	 * Two nulls are equal; a single null is not.
	 */
	public static boolean equals(String s1, String s2) {
		if (s1 == s2) {
			return true;
		} else if (s1 == null || s2 == null) {
			return false;
		} else {
			return s1.equals(s2);
		}
	}

	/**
	 * Null or blank input is returned unchanged, and spaces become '+' as in form encoding.
	 */
	public static String encode(String str)  {
		try {
			if (!StringUtils.isBlank(str)) {
				return URLEncoder.encode(str, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			return EMPTY_STRING;
		}

		return str;
	}

	/**
	 * Null or blank input is returned unchanged, and '+' becomes a space.
	 */
	public static String decode(final String str) {
		try {
			if (!StringUtils.isBlank(str)) {
				return URLDecoder.decode(str, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			return EMPTY_STRING;
		}

		return str;
	}
}
