/*
 * Unit tests for TimeData's worked-time arithmetic and its string form, with no Android runtime
 * needed. Each case builds a day from a start and end in the default zone and checks
 * getRealWorkedTime. The expected values fix these rules: a weekday loses a default break that
 * depends on length, a Saturday or forced holiday loses none, dinner and extra break are taken
 * off, and the result never goes below zero.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.at;
import static org.junit.Assert.*;

import org.junit.Test;

public class TimeDataTest {

	private static final long HOUR = 3600000L;
	private static final long MINUTE = 60000L;

	/**
	 * Builds a day with only start and end set. The other fields keep whatever TimeData's
	 * constructor gives.
	 */
	private static TimeData day(long start, long end) {
		TimeData data = new TimeData();
		data.mStartTimeMills = start;
		data.mEndTimeMills = end;
		return data;
	}

	@Test
	public void stringRoundTripKeepsEveryField() {
		TimeData data = day(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 18, 0));
		data.mExpTimeMills = 20 * MINUTE;
		data.mIsDinner = true;
		data.mIsForceHoli = true;
		// A manual worked time of 0 must survive the round trip as a real 00:00, not be read as
		// unset.
		data.setManualWorkTime(0);

		TimeData back = TimeData.ConvFromString(TimeData.ConvToString(data));
		assertEquals(data.mStartTimeMills, back.mStartTimeMills);
		assertEquals(data.mEndTimeMills, back.mEndTimeMills);
		assertEquals(data.mExpTimeMills, back.mExpTimeMills);
		assertTrue(back.mIsDinner);
		assertTrue(back.mIsForceHoli);
		assertEquals("a manual 00:00 is kept", 0, back.getRealWorkedTime());
		// The clone must give the same string as the original.
		assertEquals(TimeData.ConvToString(data), TimeData.ConvToString(data.clone()));
	}

	@Test
	public void unreadableStringsGiveNull() {
		assertNull(TimeData.ConvFromString(null));
		assertNull(TimeData.ConvFromString(""));
		assertNull(TimeData.ConvFromString("not a day"));
		// A non-numeric third field makes the whole string unreadable.
		assertNull(TimeData.ConvFromString("1,2,x,false,false,-1"));
		assertNull("the null an empty preference gives", TimeData.ConvFromString(TimeData.ConvToString(null)));
	}

	@Test
	public void workedTimeOnAWeekdayTakesTheDefaultBreak() {
		// On a Monday, 9:00 to 18:00 is 9 h less a 1 h break = 8 h. 9:00 to 14:00 is 5 h less 30
		// min = 4 h 30. 9:00 to 13:00 keeps all 4 h, so a 4 h day loses no break.
		assertEquals(8 * HOUR, day(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 18, 0)).getRealWorkedTime());
		assertEquals(4 * HOUR + 30 * MINUTE, day(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 14, 0)).getRealWorkedTime());
		assertEquals(4 * HOUR, day(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 13, 0)).getRealWorkedTime());
		// A missing end or a missing start gives 0 rather than a negative span.
		assertEquals("no end yet", 0, day(at(2026, 12, 14, 9, 0), 0).getRealWorkedTime());
		assertEquals("no start", 0, day(0, at(2026, 12, 14, 18, 0)).getRealWorkedTime());
	}

	@Test
	public void workedTimeOnAHolidayHasNoDefaultBreak() {
		// Saturday 9:00 to 18:00 keeps all 9 h.
		assertEquals("Saturday", 9 * HOUR, day(at(2026, 12, 19, 9, 0), at(2026, 12, 19, 18, 0)).getRealWorkedTime());
		TimeData forced = day(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 18, 0));
		forced.mIsForceHoli = true;
		assertEquals("forced holiday", 9 * HOUR, forced.getRealWorkedTime());
	}

	@Test
	public void dinnerAndExtraBreakAreTakenOffButNeverBelowZero() {
		TimeData data = day(at(2026, 12, 14, 9, 0), at(2026, 12, 14, 20, 0));
		data.mIsDinner = true;
		data.mExpTimeMills = 15 * MINUTE;
		// 9:00 to 20:00 with dinner and 15 min extra gives 11 h less 1 h 45 min = 9 h 15 min.
		assertEquals(11 * HOUR - HOUR - 45 * MINUTE, data.getRealWorkedTime());

		TimeData capped = day(at(2026, 12, 19, 9, 0), at(2026, 12, 19, 11, 0));
		capped.mExpTimeMills = 3 * HOUR;
		// Saturday 2 h with a 3 h extra break would be −1 h, but the result stops at 0.
		assertEquals(0, capped.getRealWorkedTime());
	}
}
