/*
 * Shows one week of per-day worked times in a dialog, lets the user change a day through a 24-hour
 * time picker, and hands the edited array back when OK is pressed. The full constructor takes the
 * week's TimeData entries, its number and a reference day. onCreate builds the rows from them and
 * calls updateTime, which formats every day and the weekly sum. Each day button opens a picker
 * preset from that day's value, writes the choice back into the same array and re-runs updateTime.
 * Both mRefDay and the TimeData entries are the caller's objects, so changes to them are visible
 * outside the dialog.
 */
package com.lanvivik.remainTime;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WeelkyTimeDialog extends Dialog {
	
	/**
	 * Hour-and-minute labels for Monday through Sunday, then the weekly total; they are bound in
	 * onCreate, so updateTime must not run before that.
	 */
	private TextView mTvTime1, mTvTime2, mTvTime3, mTvTime4, mTvTime5, mTvTime6, mTvTime7, mTvTimeTotal;
	/**
	 * Kept for building the time picker and its title view inside the click listener.
	 */
	private Context calledCtx = null;
	
	private OnWeekTimeSaved onOkClicked;
	private int mWeekNum = 0;
	/**
	 * Index 0 is Monday and 6 is Sunday, matching the button and label numbering; the full
	 * constructor replaces this with the caller's array.
	 */
	private TimeData[] mWeekTimes = new TimeData[7];
	private Calendar mRefDay;
	
	public WeelkyTimeDialog(Context ctx) {
		super(ctx);
		calledCtx = ctx;
	}
	
	/**
	 * Stores the array and calendar by reference, not as copies, so picker edits land in the
	 * caller's TimeData objects.
	 */
	public WeelkyTimeDialog(Context context, TimeData[] weekData, int weekNum, Calendar refDay, OnWeekTimeSaved onOkClicked) {
		this(context);
		mRefDay = refDay;
		mWeekNum = weekNum;
		mWeekTimes = weekData;
		this.onOkClicked = onOkClicked;
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_weekly);
		((TextView)(this.findViewById(R.id.tvWeekNumber))).setText("# "+Integer.toString(mWeekNum));
	
		// Read before the set calls below, which move mRefDay to other weekdays. A day's button is
		// enabled only if that weekday comes before the reference day; a Sunday reference enables
		// Monday to Saturday. Example: a Wednesday (4) reference enables Monday (2) and Tuesday
		// (3) but not Wednesday, since 4 > 4 fails.
		int currentDayofWeek = mRefDay.get(Calendar.DAY_OF_WEEK);
		findViewById(R.id.btnWeeklyChangeDay1).setOnClickListener(mChangeBtn);
		findViewById(R.id.btnWeeklyChangeDay1).setEnabled(currentDayofWeek > Calendar.MONDAY || currentDayofWeek == Calendar.SUNDAY);
		findViewById(R.id.btnWeeklyChangeDay2).setOnClickListener(mChangeBtn);
		findViewById(R.id.btnWeeklyChangeDay2).setEnabled(currentDayofWeek > Calendar.TUESDAY || currentDayofWeek == Calendar.SUNDAY);
		findViewById(R.id.btnWeeklyChangeDay3).setOnClickListener(mChangeBtn);
		findViewById(R.id.btnWeeklyChangeDay3).setEnabled(currentDayofWeek > Calendar.WEDNESDAY || currentDayofWeek == Calendar.SUNDAY);
		findViewById(R.id.btnWeeklyChangeDay4).setOnClickListener(mChangeBtn);
		findViewById(R.id.btnWeeklyChangeDay4).setEnabled(currentDayofWeek > Calendar.THURSDAY || currentDayofWeek == Calendar.SUNDAY);
		findViewById(R.id.btnWeeklyChangeDay5).setOnClickListener(mChangeBtn);
		findViewById(R.id.btnWeeklyChangeDay5).setEnabled(currentDayofWeek > Calendar.FRIDAY || currentDayofWeek == Calendar.SUNDAY);
		findViewById(R.id.btnWeeklyChangeDay6).setOnClickListener(mChangeBtn);
		findViewById(R.id.btnWeeklyChangeDay6).setEnabled( currentDayofWeek == Calendar.SUNDAY);
		findViewById(R.id.btnWeeklyChangeDay7).setOnClickListener(mChangeBtn);
		// Sunday can never be edited here, whatever the reference day.
		findViewById(R.id.btnWeeklyChangeDay7).setEnabled(false);		
	
		// Each set call moves the same Calendar to the named weekday before it is formatted as
		// month/day, so mRefDay is left on Sunday afterwards.
		DateFormat displayDate = new SimpleDateFormat("MM/dd");
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate1)).setText(displayDate.format(mRefDay.getTime()));
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate2)).setText(displayDate.format(mRefDay.getTime()));
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate3)).setText(displayDate.format(mRefDay.getTime()));
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate4)).setText(displayDate.format(mRefDay.getTime()));
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate5)).setText(displayDate.format(mRefDay.getTime()));
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate6)).setText(displayDate.format(mRefDay.getTime()));
		mRefDay.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		((TextView)this.findViewById(R.id.tvWeeklyDayDate7)).setText(displayDate.format(mRefDay.getTime()));

		
		mTvTime1 = (TextView)this.findViewById(R.id.tvWeeklyDayTime1);
		mTvTime2 = (TextView)this.findViewById(R.id.tvWeeklyDayTime2);
		mTvTime3 = (TextView)this.findViewById(R.id.tvWeeklyDayTime3);
		mTvTime4 = (TextView)this.findViewById(R.id.tvWeeklyDayTime4);
		mTvTime5 = (TextView)this.findViewById(R.id.tvWeeklyDayTime5);
		mTvTime6 = (TextView)this.findViewById(R.id.tvWeeklyDayTime6);
		mTvTime7 = (TextView)this.findViewById(R.id.tvWeeklyDayTime7);
		mTvTimeTotal = (TextView)this.findViewById(R.id.tvWeeklyDayTimeTotal);	
		// Runs only after all eight labels above are bound, since it writes into them.
		updateTime();
		
		findViewById(R.id.btnWeeklyChangeOK).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the same array that the pickers have edited; the listener may be null,
				// and the dialog closes either way.
				if (onOkClicked != null)
					onOkClicked.onOKClicked(mWeekNum, mWeekTimes);
				WeelkyTimeDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Fills each day label and the total as HH:MM from milliseconds: hours are ms / 3,600,000 and
	 * minutes are the remainder / 60,000. Example: 27,000,000 ms gives 7 h with 1,800,000 ms left,
	 * so "07:30". A null array or one without exactly seven entries leaves the labels untouched.
	 */
	private void updateTime() {
		if (mWeekTimes == null || mWeekTimes.length != 7)
			return;
		mTvTime1.setText(String.format("%02d:%02d", mWeekTimes[0].getRealWorkedTime()/3600000L, (mWeekTimes[0].getRealWorkedTime()%3600000L/60000L)));
		mTvTime2.setText(String.format("%02d:%02d", mWeekTimes[1].getRealWorkedTime()/3600000L, (mWeekTimes[1].getRealWorkedTime()%3600000L/60000L)));
		mTvTime3.setText(String.format("%02d:%02d", mWeekTimes[2].getRealWorkedTime()/3600000L, (mWeekTimes[2].getRealWorkedTime()%3600000L/60000L)));
		mTvTime4.setText(String.format("%02d:%02d", mWeekTimes[3].getRealWorkedTime()/3600000L, (mWeekTimes[3].getRealWorkedTime()%3600000L/60000L)));
		mTvTime5.setText(String.format("%02d:%02d", mWeekTimes[4].getRealWorkedTime()/3600000L, (mWeekTimes[4].getRealWorkedTime()%3600000L/60000L)));
		mTvTime6.setText(String.format("%02d:%02d", mWeekTimes[5].getRealWorkedTime()/3600000L, (mWeekTimes[5].getRealWorkedTime()%3600000L/60000L)));
		mTvTime7.setText(String.format("%02d:%02d", mWeekTimes[6].getRealWorkedTime()/3600000L, (mWeekTimes[6].getRealWorkedTime()%3600000L/60000L)));
	
		// The total is not capped at 24 hours, so five 9 h days show "45:00".
		long totalTime = 0L;
		for (TimeData timeVal : mWeekTimes)
		{
				totalTime += timeVal.getRealWorkedTime();
		}
		mTvTimeTotal.setText(String.format("%02d:%02d", totalTime/3600000L, (totalTime%3600000L/60000L)));
	}
	
	/**
	 * Shared by all seven day buttons; the clicked view's id picks the array index.
	 */
	private View.OnClickListener mChangeBtn = new View.OnClickListener() {
		public void onClick(View v) {
			final int dayIndex;
			int setHour = 0;
			int setMin = 0;
			
			// Any id not matched here falls through to index 6, Sunday.
			if ( v.getId() == R.id.btnWeeklyChangeDay1)	dayIndex = 0;
			else if ( v.getId() == R.id.btnWeeklyChangeDay2)	dayIndex = 1;
			else if ( v.getId() == R.id.btnWeeklyChangeDay3)	dayIndex = 2;
			else if ( v.getId() == R.id.btnWeeklyChangeDay4)	dayIndex = 3;
			else if ( v.getId() == R.id.btnWeeklyChangeDay5)	dayIndex = 4;
			else if ( v.getId() == R.id.btnWeeklyChangeDay6)	dayIndex = 5;
			else dayIndex = 6;
			
			// Preloads the picker with the day's current time; without a matching entry it opens
			// at 00:00.
			if (mWeekTimes != null && mWeekTimes.length > dayIndex) {
				setHour = (int)(mWeekTimes[dayIndex].getRealWorkedTime()/3600000L);
				setMin = (int)((mWeekTimes[dayIndex].getRealWorkedTime()%3600000L)/60000L);
			}		
		
			// The final true puts the picker in 24-hour mode, matching the HH:MM labels.
			TimePickerDialog dlg = new TimePickerDialog(calledCtx, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
					// At most 23 h 59 min, which is 86,340,000 ms and fits in an int. Without a slot
					// for the day the picked time has nowhere to go.
					if (mWeekTimes != null && mWeekTimes.length > dayIndex)
						mWeekTimes[dayIndex].setManualWorkTime(3600000 * hourOfDay + 60000 * minute);
					updateTime();
				}
			}, setHour, setMin, true);
			
			// to re-set title from 'time setting' to 'day of week'
			TextView title = new TextView(calledCtx);
			// Converts 10 dp to pixels for this screen, for example 20 px at a density of 2.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						calledCtx.getResources().getDisplayMetrics());
			title.setPadding(padding,padding,padding,padding);
			// The button's tag must hold a String naming the day, which replaces the picker's
			// default title.
			title.setText((String)v.getTag());
			dlg.setCustomTitle(title);        
			dlg.show();
		}
	};
	
	/**
	 * Callback for the OK button, receiving the week number and the edited array.
	 */
	public interface OnWeekTimeSaved {
		public void onOKClicked(int weekNum, TimeData[] newTimes);
	};
}
