/*
 * Checks TimeStamp's zone shifts, its day, month and weekday comparisons, and its formatting with
 * the default zone fixed at GMT+07:00. That zone has no daylight saving, so every shift is exactly
 * seven hours.
 */
package com.talvovex.heroesreborn;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeStampTest {
	private static final long HOUR = 3600000L;
	private TimeZone saved;

	@Before
	public void utcPlus7() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
	}

	@After
	public void restore() {
		// Restores the saved zone so later tests in the same JVM are not left on GMT+07:00.
		TimeZone.setDefault(saved);
	}

	@Test
	public void conversionsShiftByTheDeviceZone() {
		assertEquals(7 * HOUR, TimeStamp.convertUTCToLocal(0));
		assertEquals(0, TimeStamp.convertLocalToUTC(7 * HOUR));
		long diff = TimeStamp.Seconds() - TimeStamp.SecondsUTC();
		// Allows one second of difference, since the two clock reads can fall on either side of a
		// second boundary.
		assertEquals(7 * 3600, diff, 1);
	}

	@Test
	public void comparisonsByDayAndMonth() {
		long day = 86400;
		// Local-shifted seconds: 1970-01-01 00:00 local is 7 hours of shifted seconds.
		long jan1 = 7 * 3600;
		assertEquals(0, TimeStamp.compareTimeStamByDay(jan1, jan1 + 3600));
		assertEquals(1, TimeStamp.compareTimeStamByDay(jan1 + day, jan1));
		assertEquals(-1, TimeStamp.compareTimeStamByDay(jan1, jan1 + day));
		assertEquals(-1, TimeStamp.compareTimeStamByDay(jan1, jan1 + 400 * day));
		assertEquals(1, TimeStamp.compareTimeStamByMonth(jan1 + 40 * day, jan1));
		assertEquals(1, TimeStamp.compareTimeStamByMonth(jan1 + 400 * day, jan1));
		assertEquals(0, TimeStamp.compareTimeStamByMonth(jan1 + day, jan1));
		assertEquals(0, TimeStamp.compareTimeStamByMonth(jan1, jan1 + 40 * day));
		// 1 January 1970 was a Thursday, which is 5 in Calendar's Sunday-first numbering; three
		// days later is Sunday, which is 1.
		assertEquals(5, TimeStamp.getWeekday(jan1));
		assertEquals(1, TimeStamp.getWeekday(jan1 + 3 * day));
	}

	@Test
	public void formatsAndParses() {
		assertEquals("1970-01-02", TimeStamp.getLocalDateNow(86400));
		// The seconds are formatted as already local: 3723 s = 1 h 2 min 3 s prints 01:02:03, not
		// a time shifted to 08:02:03.
		assertEquals("1970-01-01 01:02:03", TimeStamp.getLocalDateNowFullString(3723));
		assertEquals(0, TimeStamp.getUTCTimeFromString("1970-01-01 00:00", "yyyy-MM-dd HH:mm"));
		// Midnight in GMT+07:00 falls seven hours before the epoch in UTC milliseconds, and
		// unparsable text gives 0.
		assertEquals(-7 * HOUR, TimeStamp.getLocalTimeFromString("1970-01-01 00:00", "yyyy-MM-dd HH:mm"));
		assertEquals(0, TimeStamp.getLocalTimeFromString("not a date", "yyyy-MM-dd"));
		assertEquals(TimeStamp.getLocalDateNowFullString().substring(0, 10), TimeStamp.getLocalDateNow());
	}
}
