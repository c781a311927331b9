/*
 * Helpers the token operations use to take a list's first item, turn seconds into a localized
 * minute count and turn epoch seconds into a year.
 */
package com.symerex.client.connect.core.util.metadata;

import android.content.Context;

import com.symerex.client.connect.core.R;
import com.symerex.client.util.MobiUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TokenTranslationUtil {

	static String getFirstItemInList(List<String> list) {
		return MobiUtil.hasFirstItem(list) ? list.get(0) : null;
	}
	
	static String durationFromSecs(final Context context, final long secondsDuration) {
		// Minutes are truncated and at least 1, so zero or negative input also gives 1: 59 s gives
		// "1 " plus the singular string, 150 s gives "2 " plus the plural string.
		final long minutesDuration = Math.max(1, secondsDuration / 60);
		final StringBuilder time = new StringBuilder();
		time.append(minutesDuration).append(" ");
		if(minutesDuration > 1) {
			time.append(context.getString(R.string.minutes));
		} else {
			time.append(context.getString(R.string.minute));
		}
		
		return time.toString();
	}

	static String getOriginalAirYear(long originalAirDate, long startOfAvailability) {
		// An air date of 0 counts as absent, so start of availability is used; the year is taken
		// in GMT, so it does not depend on the device's time zone.
		final Long originalAirDateSecs = originalAirDate != 0 ? originalAirDate : startOfAvailability;
	
		final SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(originalAirDateSecs * 1000));
	}

}
