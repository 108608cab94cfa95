package com.lanvalix.miapp.datareplication.clientapi.internal.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the metadata database and of HTTP. Each call returns a new format, since
 * SimpleDateFormat is not thread-safe and requests run on their own threads.
 */
public class DateFormats {

	/**
	 * Fixed-width UTC text with milliseconds, e.g. 2026-12-16T12:30:51.042Z, so that the text
	 * sorts in time order.
	 */
	public static DateFormat ISO8601Z() {
		return utc(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US));
	}

	/**
	 * HTTP dates, e.g. Wed, 16 Dec 2026 12:30:51 GMT.
	 */
	public static DateFormat RFC2822() {
		return utc(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
	}

	private static DateFormat utc(DateFormat format) {
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
}
