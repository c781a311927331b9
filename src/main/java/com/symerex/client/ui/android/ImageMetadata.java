/*
 * Holds the HTTP caching state of one image URL: Last-Modified, max-age, Expires, a revalidation
 * date and the local file path. toString writes 'key:value|...' text that ImageManager persists
 * and the string constructor reads back; the other constructor builds from response headers.
 * isExpired checks only Expires, while isStale also checks the revalidation date.
 */
package com.symerex.client.ui.android;

import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

class ImageMetadata {
	final ImageManager owner;

	// max-age value specified in cache-control, in seconds
	// e.g. cache-control: max-age=30
	private int maxAge = 0;

	// value specified in last-modified header
	private String lastModified = null;

	// date specified in expires header
	private Date expires = null;

	// date after which the entry needs to be revalidated with the server
	private Date ttlDate = null;

	// fields for local cache access
	private String localUrl = null;

	private String srcUrl = null;

	private static final String keyLastModified = "LastModified";

	private static final String keyMaxAge = "maxAge";

	private static final String keyExpires = "ExpiresMillis";

	private static final String keyttlDateMillis = "TTLDateMillis";

	private static final String keyLocalUrl = "localUrl";

	private static final String keySrcUrl = "srcUrl";

	/**
	 * 300000 ms, the fallback lifetime when an Expires value cannot be parsed.
	 */
	public static final int FIVE_MINS = 0x493E0;

	public ImageMetadata(ImageManager owner, String metaSet) {
		this.owner = owner;
		String lm = null;
		Date td = null;
		int ma = 0;
		Date ex = null;
		String lu = null;
		String su = null;
		// Each '|' part is split at its first ':', so values such as paths and header dates keep
		// their own colons.
		StringTokenizer st = new StringTokenizer(metaSet, "|");
		while (st.hasMoreTokens()) {
			String element = st.nextToken();
			int colon = element.indexOf(':');
			String key = element.substring(0, colon);
			String val = element.substring(colon + 1);

			try {
				if (keyLastModified.equals(key)) {
					lm = val;
				} else if (keyttlDateMillis.equals(key)) {
					if (val != null && val.length() > 0) {
						td = new Date(Long.parseLong(val));
					} else {
						td = null;
					}
				} else if (keyLocalUrl.equals(key)) {
					lu = val;
				} else if (keySrcUrl.equals(key)) {
					su = val;
				} else if (keyMaxAge.equals(key)) {
					ma = Integer.parseInt(val);
				} else if (keyExpires.equals(key)) {
					if (val != null && val.length() > 0) {
						ex = new Date(Long.parseLong(val));
					} else {
						ex = null;
					}
				}
			} catch (Exception e) {
				// malformed values are ignored
			}
		}
		// now is 0 here, so intialize sets a meaningless TTL that the next line replaces with the
		// stored one; an empty TTLDateMillis leaves it null, so staleness rests on Expires alone.
		intialize(lm, ma, ex, lu, 0, su);
		ttlDate = td;
	}

	public ImageMetadata(ImageManager owner, String lastModified, int maxAge,
			String expires, String localUrl, long now, String srcUrl) {
		this.owner = owner;
		this.maxAge = 0;
		this.lastModified = null;
		this.expires = null;
		this.ttlDate = null;
		this.localUrl = null;
		this.srcUrl = null;
		Date exp = parseDate(expires);
		intialize(lastModified, maxAge, exp, localUrl, now, srcUrl);
	}

	private void intialize(String lm, int ma, Date ex, String lu, long now,
			String su) {
		lastModified = lm;
		maxAge = ma;
		// The long cast avoids int overflow: the 30-day default of 2592000 s times 1000 exceeds
		// Integer.MAX_VALUE.
		ttlDate = new Date((((long) maxAge) * 1000L) + now);
		expires = ex;
		localUrl = lu;
		srcUrl = su;
	}

	public Date getExpires() {
		return expires;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public String getSrcUrl() {
		return srcUrl;
	}

	public boolean isExpired(Date now) {
		if (now == null) {
			now = new Date();
		}
		// Strictly after, so an entry is not expired at its exact Expires instant; a null now
		// means the current time.
		return ((expires != null && now.after(expires)));
	}

	public boolean isStale(Date now) {
		if (now == null) {
			now = new Date();
		}
		// Stale when past Expires or past the revalidation date; ImageManager revalidates stale
		// entries and discards only expired ones.
		return ((expires != null && now.after(expires)) || (ttlDate != null && now
				.after(ttlDate)));
	}

	/**
	 * Parses an HTTP date with DateUtils' default patterns; null or empty gives null, meaning no
	 * expiry, and an unparsable value such as '0' gives now plus five minutes.
	 */
	public Date parseDate(String dateStr) {
		Date d = null;
		try {
			if (dateStr != null && dateStr.length() > 0) {
				d = DateUtils.parseDate(dateStr);
			}
		} catch (DateParseException e) {
			e.printStackTrace();
			// default to expire in 5 minutes if unable to parse expiry date
			// correctly
			d = new Date(System.currentTimeMillis() + FIVE_MINS);
		}
		return d;
	}

	/**
	 * Dumps the fields to standard output, printing empty text for nulls.
	 */
	public void print() {
		System.out.println("===");
		System.out.println("lastModified: "
				+ ((lastModified != null) ? lastModified : ""));
		System.out.println("ttlDate: "
				+ ((ttlDate != null) ? ttlDate.getTime() + "("
						+ ttlDate.toGMTString() + ")" : ""));
		System.out.println("maxAge: " + maxAge);
		System.out.println("expires: "
				+ ((expires != null) ? expires.getTime() + "("
						+ expires.toGMTString() + ")" : ""));
		System.out.println("localUrl: "
				+ ((localUrl != null) ? localUrl : ""));
		System.out.println("srcUrl: "
				+ ((srcUrl != null) ? srcUrl : ""));
		System.out.println("===");
	}

	public void setExpires(String expires) {
		this.expires = parseDate(expires);
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setSrcUrl(String srcUrl) {
		this.srcUrl = srcUrl;
	}

	/**
	 * Date fields are written as epoch milliseconds and missing values as empty text, which the
	 * string constructor reads back as null for dates.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(keyLastModified).append(':').append((lastModified != null) ? lastModified : "").append('|');
		buf.append(keyttlDateMillis).append(':').append((ttlDate != null) ? ttlDate.getTime() : "").append('|');
		buf.append(keyMaxAge + ":").append(maxAge).append('|');
		buf.append(keyExpires).append(':').append((expires != null) ? expires.getTime() : "").append('|');
		buf.append(keyLocalUrl).append(':').append((localUrl != null) ? localUrl : "").append('|');
		buf.append(keySrcUrl).append(':').append((srcUrl != null) ? srcUrl : "");
		return buf.toString();
	}

	/**
	 * Restarts the freshness window from the response time, e.g. now plus 600000 ms for max-age
	 * 600.
	 */
	public void updateTTL(long now, int maxAge) {
		ttlDate = new Date((((long) maxAge) * 1000L) + now);
	}
}
