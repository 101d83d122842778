/*
 * Text helpers: a timestamp with CJK unit characters, coloring every literal occurrence of a
 * substring, and parsing an "H:M" time into two ints.
 */
package com.privinor.util;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	public static String dateString() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		return dateString(cal.getTime());
	}

	@SuppressLint("SimpleDateFormat")
	public static String dateString(Date date) {
		// A new SimpleDateFormat is built per call because the class is not thread-safe; HH gives
		// 24-hour time in the default time zone.
		String format = "yyyy年MM月dd日HH时mm分ss秒SSS毫秒";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(date);
	}

	public static SpannableString getSpannable(String text, int color,
			String highlightText) {
		LogUtils.specialLog("highlightText : " + highlightText + " text : " + text);
		String sText = text;
		if (TextUtils.isEmpty(sText)) {
			sText = "";
		}
		SpannableString s = new SpannableString(sText);
		// Pattern.quote makes the highlight literal, so "." matches only a dot, and each
		// non-overlapping match gets its own span.
		Pattern p = Pattern.compile(Pattern.quote(highlightText));
		Matcher m = p.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			s.setSpan(new ForegroundColorSpan(color), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return s;
	}
	
	public static int[] splitTime(String stringTime) {
		int[] times = null;
		if (!TextUtils.isEmpty(stringTime)) {
			// "20:30" gives {20, 30}, while "1:2:3" or text with no colon gives null. A
			// non-numeric part makes Integer.valueOf throw NumberFormatException.
			String[] stringTimes = stringTime.split(":");
			if (stringTimes.length == 2)
				times = new int[] { Integer.valueOf(stringTimes[0]),
						Integer.valueOf(stringTimes[1]) };
		}
		return times;
	}
}
