package com.lanvivik.remainTime;

import java.util.Calendar;

/**
 * One working day: start, end, extra break, dinner and forced-holiday flags, and the worked time
 * set by hand in the weekly sheet.
 */
public class TimeData {

	public long mStartTimeMills = 0;
	public long mEndTimeMills = 0;
	public long mExpTimeMills = 0;
	public boolean mIsDinner = false;
	public boolean mIsForceHoli = false;
	//수동으로 설정한 근무시간, 음수면 설정되지 않음
	private long mManualWorkTimeMills = -1;

	private static final String SEPARATOR = ",";

	@Override
	public TimeData clone() {
		TimeData copy = new TimeData();
		copy.mStartTimeMills = mStartTimeMills;
		copy.mEndTimeMills = mEndTimeMills;
		copy.mExpTimeMills = mExpTimeMills;
		copy.mIsDinner = mIsDinner;
		copy.mIsForceHoli = mIsForceHoli;
		copy.mManualWorkTimeMills = mManualWorkTimeMills;
		return copy;
	}

	public void setManualWorkTime(long workTimeMills) {
		mManualWorkTimeMills = workTimeMills;
	}

	/**
	 * The manual time once set, else the work figure of MainActivity.updateTimeStatus: total minus
	 * the default break (none on a holiday) and the capped extra break.
	 */
	public long getRealWorkedTime() {
		if (mManualWorkTimeMills >= 0)
			return mManualWorkTimeMills;
		if (mStartTimeMills <= 0 || mEndTimeMills <= 0)
			return 0;

		long totalVal = Math.max(0, mEndTimeMills - mStartTimeMills);

		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(mStartTimeMills);
		int day = startCal.get(Calendar.DAY_OF_WEEK);
		boolean isHoliwork = (day == Calendar.SUNDAY || day == Calendar.SATURDAY);
		isHoliwork |= mIsForceHoli;

		long additionalExpVal = 0;
		if (mIsDinner) additionalExpVal += 30 * 60 * 1000;
		additionalExpVal += Math.max(0, mExpTimeMills);

		long defaultExpVal = 0;
		if (isHoliwork == false) {
			if (totalVal >= (8 * 3600000)) {
				defaultExpVal = 3600000;
			} else if (totalVal >= (4.5 * 3600000)) {
				defaultExpVal = 1800000;
			}
		}
		additionalExpVal = Math.min(totalVal - defaultExpVal, additionalExpVal);

		return Math.max(0, totalVal - (defaultExpVal + additionalExpVal));
	}

	public static String ConvToString(TimeData data) {
		if (data == null)
			return "";
		return data.mStartTimeMills + SEPARATOR + data.mEndTimeMills + SEPARATOR + data.mExpTimeMills + SEPARATOR
				+ data.mIsDinner + SEPARATOR + data.mIsForceHoli + SEPARATOR + data.mManualWorkTimeMills;
	}

	/** Null for a string that is not one written by ConvToString, null and "" included. */
	public static TimeData ConvFromString(String str) {
		if (str == null)
			return null;
		String[] values = str.split(SEPARATOR);
		if (values.length != 6)
			return null;
		try {
			TimeData data = new TimeData();
			data.mStartTimeMills = Long.parseLong(values[0]);
			data.mEndTimeMills = Long.parseLong(values[1]);
			data.mExpTimeMills = Long.parseLong(values[2]);
			data.mIsDinner = Boolean.parseBoolean(values[3]);
			data.mIsForceHoli = Boolean.parseBoolean(values[4]);
			data.mManualWorkTimeMills = Long.parseLong(values[5]);
			return data;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
