/*
 * Shows a work-time tracker. From a start moment, an optional end (or else the current minute), a
 * user-entered excluded duration and dinner and holiday flags, it derives total, excluded and
 * worked time plus milestone marks with a progress bar. Stored values live in services reached by
 * broadcasts: handlers change local fields, redraw through updateTimeStatus and send a Set
 * request, while NotificationReceiver applies replies and redraws. init binds every view and
 * registers the receiver, so it must run before any redraw; it runs only once
 * notification-listener access includes this package. A background thread redraws when the minute
 * changes, until onDestroy.
 */
package com.lanvivik.remainTime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends Activity {

	/**
	 * Log tag taken from the runtime class name.
	 */
	private String TAG = this.getClass().getSimpleName();

	//====== UI Elements =======//
	private TextView mStartTxt;
	private TextView mEndTxt;
	private TextView mCurrentTxt;
	private TextView mExpTxt;
	private TextView mDisplayTotalTxt;
	private TextView mDisplayWorkTxt;
	private TextView mDisplayExpTxt;
	private TableRow mTimeNormalTitle;
	private TableRow mTimeNormalValue;
	private TableRow mTimeWeekendTitle;
	private TableRow mTimeWeekendValue;
	private ToggleButton mToggleIsDinner;
	private CheckBox mCheckIsForceHoli;
	private TextView mCurrentTimeBar;
	private TextView mCurrentTimeBarBack;
	private TextView mCurrentTypeBar;
	/**
	 * Request code for the notification-listener settings screen; onActivityResult restarts the
	 * services only when it sees this code.
	 */
	private int SERVICE_REQ_CODE = 1234;

	/**
	 * Wall-clock time at minute resolution; the refresh thread replaces it only when the year,
	 * day, hour or minute changes.
	 */
	private Calendar mCurrentTime;
	private SimpleDateFormat mDateTimeFormat;
	private SimpleDateFormat mTimeFormat;
	/**
	 * Excluded duration in milliseconds entered by the user, shown and edited as hours and
	 * minutes; 5,400,000 means 01:30.
	 */
	private long mExpTime;
	private boolean mIsDinner;
	private boolean mIsForceHoliday;
	/**
	 * Null until a start is known; a received value of zero or less resets it to null, and then
	 * every derived field shows the not-checked state.
	 */
	private Calendar mStartTime;
	/**
	 * Null means the session is still open, so measurements run to the current time instead.
	 */
	private Calendar mEndTime;
	/**
	 * Moment the totals are measured to: the end time when set, otherwise the current time. It is
	 * reassigned on each updateTimeStatus and also read by the weekly button.
	 */
	private Calendar mCheckTime;
	
	private NotificationReceiver nReceiver;

	/***** Weekly time data*/
	private int mWeekNum;
	/**
	 * One record per weekday, index 0 for Monday through 6 for Sunday; the weekly handler builds a
	 * fresh list of seven whenever the week number changes.
	 */
	private ArrayList<TimeData> mWeekTimes = new ArrayList<TimeData>()
	{{
		add(new TimeData());
		add(new TimeData());
		add(new TimeData());
		add(new TimeData());
		add(new TimeData());
		add(new TimeData());
		add(new TimeData());
	}};


	/**
	 * Loop flag for the refresh thread started in init; onDestroy clears it so the loop ends after
	 * its current one-second sleep.
	 */
	private boolean mIsUpdateTime = true;

	//-----------------------------------------------------------------------------------------------
	/** Button Event Listeners*/
	//-----------------------------------------------------------------------------------------------
	private View.OnClickListener mWeeklyBtn = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The week is chosen from the start time when there is one, so a session begun before
			// midnight stays in its own week; otherwise the current time is used.
			long refTime;
			if(mStartTime != null){
				refTime = mStartTime.getTimeInMillis();
			}else{
				refTime = mCurrentTime.getTimeInMillis();
			}
			Calendar refCal = Calendar.getInstance();
			refCal.setFirstDayOfWeek(Calendar.MONDAY);
			// Monday-first weeks with at least four days in week one give ISO-style week numbers,
			// matching the Monday-first weekday indexing below.
			refCal.setMinimalDaysInFirstWeek(4);
			refCal.setTime(new Date(refTime));
			// Records from a different week are discarded rather than mixed in, so the dialog
			// never shows another week's days under this week's number.
			if(mWeekNum != refCal.get(Calendar.WEEK_OF_YEAR)){
				mWeekTimes = new ArrayList<TimeData>()
				{{
					add(new TimeData());
					add(new TimeData());
					add(new TimeData());
					add(new TimeData());
					add(new TimeData());
					add(new TimeData());
					add(new TimeData());
				}};
				mWeekNum = refCal.get(Calendar.WEEK_OF_YEAR);
			}

			if(mStartTime != null){
				// (DAY_OF_WEEK + 5) % 7 maps Calendar days to Monday-first indices: Monday is 2,
				// giving 7 % 7 = 0; Saturday is 7, giving 12 % 7 = 5; Sunday is 1, giving 6.
				mWeekTimes.get((refCal.get(Calendar.DAY_OF_WEEK)+5)%7).mStartTimeMills = mStartTime.getTimeInMillis();
				// The day's end falls back from the set end, to the measured check time, to the
				// current time, and is zero only when none of them exist.
				mWeekTimes.get((refCal.get(Calendar.DAY_OF_WEEK)+5)%7).mEndTimeMills = (mEndTime!=null)? mEndTime.getTimeInMillis() : ((mCheckTime != null)? mCheckTime.getTimeInMillis() :((mCurrentTime != null)?mCurrentTime.getTimeInMillis():0));
				mWeekTimes.get((refCal.get(Calendar.DAY_OF_WEEK)+5)%7).mExpTimeMills = mExpTime;
				mWeekTimes.get((refCal.get(Calendar.DAY_OF_WEEK)+5)%7).mIsDinner = mIsDinner;
				mWeekTimes.get((refCal.get(Calendar.DAY_OF_WEEK)+5)%7).mIsForceHoli = mIsForceHoliday;
			}
			// The dialog gets the records as an array together with the week number and the
			// reference Calendar; changes come back only through onOKClicked.
			final WeelkyTimeDialog weekDlg = new WeelkyTimeDialog(MainActivity.this, mWeekTimes.toArray(new TimeData[mWeekTimes.size()]), mWeekNum, refCal, new WeelkyTimeDialog.OnWeekTimeSaved() {
				@Override
				public void onOKClicked(int weekNumber, TimeData[] weeklyTimeDatas) {
					// The dialog result replaces local state wholesale. The week number is
					// broadcast first, then the records, each serialized to one string by
					// TimeData.ConvToString.
					mWeekNum = weekNumber;
					mWeekTimes = new ArrayList<>(Arrays.asList(weeklyTimeDatas));

					Intent intent=new Intent(MDMNotiListener.IntentSetWeekNumReq);
					intent.putExtra("weekNum", mWeekNum);
					sendBroadcast(intent);

					String[] weekDatasStr = new String[7];
					for(int i=0;i<mWeekTimes.size();i++){
						weekDatasStr[i] = TimeData.ConvToString(mWeekTimes.get(i));
					}
					intent=new Intent(MDMNotiListener.IntentSetWeekTimeReq);
					intent.putExtra("weekTimes", weekDatasStr);
					sendBroadcast(intent);
				}
			});
			weekDlg.setTitle(getResources().getString(R.string.view_weekly));
			weekDlg.show();
		}
	};

	private View.OnClickListener mColorSetBtn = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Each color button holds its current color as a ColorDrawable background, so the
			// picker opens on that value, and the button's tag string becomes the dialog title.
			int initCol = ((ColorDrawable) view.getBackground()).getColor();
			final ColorPickerDialog colDlg = new ColorPickerDialog( MainActivity.this, initCol );
			colDlg.setTitle( (String)view.getTag() );
			colDlg.setSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
				@Override
				public void onColorSelected(int colorVal) {
					view.setBackground(new ColorDrawable(colorVal));
					colDlg.dismiss();
					if(view.getId() == R.id.btnGearCol1){
						Intent intent=new Intent(MDMNotiListener.IntentSetColorBackReq);
						// Masking with 0xFFFFFF drops the alpha byte before formatting, so
						// 0xFF00BFFF is sent as "#00BFFF". The view id chooses which of the five
						// set-color broadcasts carries it.
						String strCol = String.format("#%06X", (0xFFFFFF & colorVal));
						intent.putExtra("color", strCol);
						sendBroadcast(intent);
					}else if(view.getId() == R.id.btnGearCol2){
						Intent intent=new Intent(MDMNotiListener.IntentSetColorLetterReq);
						String strCol = String.format("#%06X", (0xFFFFFF & colorVal));
						intent.putExtra("color", strCol);
						sendBroadcast(intent);
					}else if(view.getId() == R.id.btnGearCol3){
						Intent intent=new Intent(MDMNotiListener.IntentSetColorNeedleReq);
						String strCol = String.format("#%06X", (0xFFFFFF & colorVal));
						intent.putExtra("color", strCol);
						sendBroadcast(intent);
					}else if(view.getId() == R.id.btnGearCol4){
						Intent intent=new Intent(MDMNotiListener.IntentSetColorEnableReq);
						String strCol = String.format("#%06X", (0xFFFFFF & colorVal));
						intent.putExtra("color", strCol);
						sendBroadcast(intent);
					}else if(view.getId() == R.id.btnGearCol5){
						Intent intent=new Intent(MDMNotiListener.IntentSetColorDisableReq);
						String strCol = String.format("#%06X", (0xFFFFFF & colorVal));
						intent.putExtra("color", strCol);
						sendBroadcast(intent);
					}
				}});
			colDlg.show();
		}
	};
	//-----------------------------------------------------------------------------------------------
	/** Button Event Listeners for Manual set*/
	//-----------------------------------------------------------------------------------------------
	private static boolean misDateSet = false;
	private View.OnClickListener mManualTimeBtn = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			switch(view.getId()){
				case R.id.btnManualStart:
					// The date picker opens on the existing start date, or on today when no start
					// is known yet.
					int year = (mStartTime == null)? mCurrentTime.get(Calendar.YEAR) : mStartTime.get(Calendar.YEAR);
					int month = (mStartTime == null)? mCurrentTime.get(Calendar.MONTH) : mStartTime.get(Calendar.MONTH);
					int day = (mStartTime == null)? mCurrentTime.get(Calendar.DAY_OF_MONTH) : mStartTime.get(Calendar.DAY_OF_MONTH);

					misDateSet = false;
					// A failure in the device check is only logged. On a match the pickers use a
					// Holo light dialog theme wrapper; otherwise the activity itself is their
					// context.
					Context context = MainActivity.this;
					try {
						if (isBrokenSamsungDevice()) {
							context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
						}
					}catch (Exception e){
						Log.e(TAG, e.getMessage());
					}
					final Context calledContext = context;

					DatePickerDialog dlg = new DatePickerDialog( calledContext, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							if(misDateSet == false) {
								misDateSet = true;
								// Only the date fields change here. Hour and minute are kept from
								// the old start, or taken from now for a freshly created Calendar,
								// and they seed the time picker that follows.
								if (mStartTime == null) mStartTime = Calendar.getInstance();
								mStartTime.set(Calendar.YEAR, year);
								mStartTime.set(Calendar.MONTH, month);
								mStartTime.set(Calendar.DAY_OF_MONTH, day);

								int hour = (mStartTime == null)? 0 : mStartTime.get(Calendar.HOUR_OF_DAY);
								int minute = (mStartTime == null)? 0 : mStartTime.get(Calendar.MINUTE);

								TimePickerDialog tDlg = new TimePickerDialog(calledContext, new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
										mStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
										mStartTime.set(Calendar.MINUTE, minuteOfHour);

										// The screen is redrawn locally first, then the new start
										// goes out in epoch milliseconds so the service's copy
										// matches.
										updateTimeStatus();

										Intent intent=new Intent(MDMNotiListener.IntentSetStartTimeReq);
										intent.putExtra("timeValueMills", mStartTime.getTimeInMillis());
										sendBroadcast(intent);
									}
								}, hour, minute, true);

								TextView title = new TextView(MainActivity.this);
								// Ten density-independent pixels, converted to screen pixels, pad
								// the custom title that shows the button's tag text.
								int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
								title.setPadding(px,px,px,px);
								title.setText( (String)view.getTag() );
								tDlg.setCustomTitle( title );
								tDlg.show();
							}
						}
					}, year, month, day);

					TextView title = new TextView(MainActivity.this);
					int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
					title.setPadding(px,px,px,px);
					title.setText( (String)view.getTag() );
					dlg.setCustomTitle( title );
					// Monday becomes the picker's first weekday only from Lollipop upward, the
					// level that has this method.
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) dlg.getDatePicker().setFirstDayOfWeek( Calendar.MONDAY );
					dlg.show();
					break;
				case R.id.btnManualEnd:
					// Same flow as the start button, but it edits mEndTime and sends the end-time
					// broadcast; once an end is set, the measurement stops at that moment.
					int year2 = (mEndTime == null)? mCurrentTime.get(Calendar.YEAR) : mEndTime.get(Calendar.YEAR);
					int month2 = (mEndTime == null)? mCurrentTime.get(Calendar.MONTH) : mEndTime.get(Calendar.MONTH);
					int day2 = (mEndTime == null)? mCurrentTime.get(Calendar.DAY_OF_MONTH) : mEndTime.get(Calendar.DAY_OF_MONTH);

					misDateSet = false;
					Context context2 = MainActivity.this;
					try {
						if (isBrokenSamsungDevice()) {
							context2 = new ContextThemeWrapper(context2, android.R.style.Theme_Holo_Light_Dialog);
						}
					}catch (Exception e){
						Log.e(TAG, e.getMessage());
					}
					final Context calledContext2 = context2;

					DatePickerDialog dlg2 = new DatePickerDialog( calledContext2, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							if(misDateSet == false) {
								misDateSet = true;
								if (mEndTime == null) mEndTime = Calendar.getInstance();
								mEndTime.set(Calendar.YEAR, year);
								mEndTime.set(Calendar.MONTH, month);
								mEndTime.set(Calendar.DAY_OF_MONTH, day);

								int hour = (mEndTime == null)? 0 : mEndTime.get(Calendar.HOUR_OF_DAY);
								int minute = (mEndTime == null)? 0 : mEndTime.get(Calendar.MINUTE);

								TimePickerDialog tDlg = new TimePickerDialog(calledContext2, new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
										mEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
										mEndTime.set(Calendar.MINUTE, minuteOfHour);

										updateTimeStatus();

										Intent intent=new Intent(MDMNotiListener.IntentSetEndTimeReq);
										intent.putExtra("timeValueMills", mEndTime.getTimeInMillis());
										sendBroadcast(intent);
									}
								}, hour, minute, true);

								TextView title = new TextView(MainActivity.this);
								int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
								title.setPadding(px,px,px,px);
								title.setText( (String)view.getTag() );
								tDlg.setCustomTitle( title );
								tDlg.show();
							}
						}
					}, year2, month2, day2);

					TextView title2 = new TextView(MainActivity.this);
					int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
					title2.setPadding(px2,px2,px2,px2);
					title2.setText( (String)view.getTag() );
					dlg2.setCustomTitle( title2 );
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) dlg2.getDatePicker().setFirstDayOfWeek( Calendar.MONDAY );
					dlg2.show();
					break;
				case R.id.btnManualExp:
					// Splits the stored milliseconds into picker fields: 5,400,000 gives hour
					// 5,400,000 / 3,600,000 = 1 and minute 1,800,000 / 60,000 = 30.
					int hour = (int)(mExpTime / 3600000);
					int minute = (int)(mExpTime % 3600000 / 60000);
					TimePickerDialog dlg3 = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
							// The duration is rebuilt from scratch, so 02:15 becomes 2 × 3,600,000
							// + 15 × 60,000 = 8,100,000 ms; the 24-hour picker keeps it under one
							// day.
							mExpTime = 0;
							mExpTime += hourOfDay * 1000 * 60 *60;
							mExpTime += minuteOfHour * 1000 * 60;

							updateTimeStatus();

							Intent intent=new Intent(MDMNotiListener.IntentSetExpTimeReq);
							intent.putExtra("timeValueMills", mExpTime);
							sendBroadcast(intent);
						}
					}, hour, minute, true);

					TextView title3 = new TextView(MainActivity.this);
					int px3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
					title3.setPadding(px3,px3,px3,px3);
					title3.setText( (String)view.getTag() );
					dlg3.setCustomTitle( title3 );
					dlg3.show();
					break;
			}
		}
	};

	//-----------------------------------------------------------------------------------------------
	/** Broad Cast Listener*/
	//-----------------------------------------------------------------------------------------------
	class NotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent) {
			if(intent.getAction() == MDMNotiListener.IntentStartTimeRes){
				long tempLongTime = intent.getLongExtra("timeValueMills", 0);
				// Zero, the default when the extra is absent, and negative values clear the start
				// instead of storing a moment.
				if(tempLongTime > 0) {
					mStartTime = Calendar.getInstance();
					mStartTime.setTimeInMillis(tempLongTime);
				}else{
					mStartTime = null;
				}
				updateTimeStatus();
			}else if(intent.getAction() == MDMNotiListener.IntentEndTimeRes){
				long tempLongTime = intent.getLongExtra("timeValueMills", 0);
				if(tempLongTime > 0) {
					mEndTime = Calendar.getInstance();
					mEndTime.setTimeInMillis(tempLongTime);
				}else{
					mEndTime = null;
				}
				updateTimeStatus();
			}else if(intent.getAction() == MDMNotiListener.IntentExpTimeRes){
				mExpTime = intent.getLongExtra("timeValueMills", 0);
				updateTimeStatus();
			}else if(intent.getAction() == MDMNotiListener.IntentIsDinnerRes){
				mIsDinner = intent.getBooleanExtra("isDinner", false);
				updateTimeStatus();
			}else if(intent.getAction() == MDMNotiListener.IntentIsForceHoliRes){
				mIsForceHoliday = intent.getBooleanExtra("isForce", false);
				updateTimeStatus();
			}else if(intent.getAction() == MDMNotiListener.IntentWeekNumRes){
				// The weekly button compares this number with the reference week to decide whether
				// the stored records still apply.
				mWeekNum = intent.getIntExtra("weekNum", 0);
			}else if(intent.getAction() == MDMNotiListener.IntentWeekTimeRes){
				String[] weekDatasStr = intent.getStringArrayExtra("weekTimes");
				if(weekDatasStr == null) return;
				TimeData tempRecvData;
				// Stops at the shorter of the received array and the seven local slots; an entry
				// for which ConvFromString returns null keeps the existing record.
				for(int i=0;i<weekDatasStr.length && i<mWeekTimes.size();i++){
					tempRecvData = TimeData.ConvFromString(weekDatasStr[i]);
					if(tempRecvData != null) mWeekTimes.set(i, tempRecvData);
				}
			}else if(intent.getAction() == MDMNotiListener.IntentColorBackRes){
				// View work is posted to the UI thread. A missing or unparsable color string is
				// caught and logged, and the button keeps its color.
				final String colVal = intent.getStringExtra("color");
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							View colBtn = findViewById(R.id.btnGearCol1);
							colBtn.setBackground(new ColorDrawable(Color.parseColor(colVal)));
						}catch (Exception e){
							Log.e(TAG, e.getMessage());
						}
					}
				});
			}else if(intent.getAction() == MDMNotiListener.IntentColorLetterRes){
				final String colVal = intent.getStringExtra("color");
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							View colBtn = findViewById(R.id.btnGearCol2);
							colBtn.setBackground(new ColorDrawable(Color.parseColor(colVal)));
						}catch (Exception e){
							Log.e(TAG, e.getMessage());
						}
					}
				});
			}else if(intent.getAction() == MDMNotiListener.IntentColorNeedleRes){
				final String colVal = intent.getStringExtra("color");
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							View colBtn = findViewById(R.id.btnGearCol3);
							colBtn.setBackground(new ColorDrawable(Color.parseColor(colVal)));
						}catch (Exception e){
							Log.e(TAG, e.getMessage());
						}
					}
				});
			}else if(intent.getAction() == MDMNotiListener.IntentColorEnableRes){
				final String colVal = intent.getStringExtra("color");
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							View colBtn = findViewById(R.id.btnGearCol4);
							colBtn.setBackground(new ColorDrawable(Color.parseColor(colVal)));
						}catch (Exception e){
							Log.e(TAG, e.getMessage());
						}
					}
				});
			}else if(intent.getAction() == MDMNotiListener.IntentColorDisableRes){
				final String colVal = intent.getStringExtra("color");
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							View colBtn = findViewById(R.id.btnGearCol5);
							colBtn.setBackground(new ColorDrawable(Color.parseColor(colVal)));
						}catch (Exception e){
							Log.e(TAG, e.getMessage());
						}
					}
				});
			}else if(intent.getAction() == GearHandlerService.IntentConnectedRes){
				intent.getBooleanExtra("isConnected", false);
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LinearLayout gearColLayout = (LinearLayout)findViewById(R.id.layoutGearColor);
					}
				});
			}else if(intent.getAction() == MDMNotiListener.IntentInitialized){
				// When the service announces it is initialized, everything is requested again so
				// the screen catches up with the stored values.
				requestAllDatas();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Without notification-listener access the settings screen opens and init waits for
		// onActivityResult, so the views stay unbound until then.
		if(!checkAllowed())
		{
			Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			startActivityForResult(intent, SERVICE_REQ_CODE);
			Toast.makeText(this, R.string.msg_enable_service, Toast.LENGTH_LONG).show();
		}else{
			// Each service starts only if it is missing from the running-services list, so
			// recreating the activity leaves running services alone.
			if(!serviceRunning(false)){
				Intent intent = new Intent(this, MDMNotiListener.class);
				startService(intent);
			}
			if(!serviceRunning(true)){
				Intent intent = new Intent(this, GearHandlerService.class);
				startService(intent);
			}
			init();
		}

		try{
			// The system wallpaper, when available, becomes the root layout's background; any
			// failure here just leaves the layout's own background in place.
			WallpaperManager wallManager = WallpaperManager.getInstance(MainActivity.this);
			if(wallManager != null) {
				Drawable backDrawable = wallManager.getDrawable();
				if (backDrawable != null) {
					findViewById(R.id.layoutRoot).setBackground(backDrawable);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Coming back from the settings screen restarts both services whatever the result,
		// stopping any running copy first, and then binds the screen.
		if(requestCode==SERVICE_REQ_CODE)
		{
			if(serviceRunning(false)){
				Intent intent = new Intent(this, MDMNotiListener.class);
				stopService(intent);
			}
			if(serviceRunning(true)){
				Intent intent = new Intent(this, GearHandlerService.class);
				stopService(intent);
			}
			Intent intent = new Intent(this, MDMNotiListener.class);
			startService(intent);
			Intent intentG = new Intent(this, GearHandlerService.class);
			startService(intentG);
			init();
		}
	}

	private void init()
	{
		mCurrentTime = Calendar.getInstance();
		// Two formats: month/day with 24-hour time for the header fields, and time alone for the
		// milestone marks.
		mDateTimeFormat = new SimpleDateFormat("MM/dd HH:mm");
		mTimeFormat = new SimpleDateFormat("HH:mm");
		mStartTxt = (TextView) findViewById(R.id.txvStartTime);
		mEndTxt = (TextView) findViewById(R.id.txvEndTime);
		mCurrentTxt = (TextView) findViewById(R.id.txvCurrentTime);
		mExpTxt = (TextView) findViewById(R.id.txvExpTime);
		mDisplayTotalTxt = (TextView) findViewById(R.id.txvDispTotal);
		mDisplayWorkTxt = (TextView) findViewById(R.id.txvDispWork);
		mDisplayExpTxt = (TextView) findViewById(R.id.txvDispExp);
		mCurrentTypeBar = (TextView) findViewById(R.id.txvCurrentBar);
		mTimeNormalTitle = (TableRow)findViewById(R.id.trNormalTitle);
		mTimeNormalValue = (TableRow)findViewById(R.id.trNormalValue);
		mTimeWeekendTitle = (TableRow)findViewById(R.id.trWeekendTitle);
		mTimeWeekendValue = (TableRow)findViewById(R.id.trWeekendValue);
		mToggleIsDinner = (ToggleButton) findViewById(R.id.btnToggleIsDinner);
		mToggleIsDinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The local flag is flipped rather than read from the button, and updateTimeStatus
				// then sets the button's checked state from the flag.
				mIsDinner = !mIsDinner;
				Intent intent=new Intent(MDMNotiListener.IntentSetIsDinnerReq);
				intent.putExtra("isDinner", mIsDinner);
				sendBroadcast(intent);
				updateTimeStatus();
			}
		});
		mCheckIsForceHoli = (CheckBox) findViewById(R.id.chbFoceHoli);
		mCheckIsForceHoli.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mIsForceHoliday = !mIsForceHoliday;
				Intent intent=new Intent(MDMNotiListener.IntentSetIsForceHoliReq);
				intent.putExtra("isForce", mIsForceHoliday);
				sendBroadcast(intent);
				updateTimeStatus();
			}
		});
		mCurrentTimeBar = (TextView)findViewById(R.id.txvCurrentBar);
		mCurrentTimeBarBack = (TextView)findViewById(R.id.txvCurrentBarBack);

		View btnRequest = findViewById(R.id.btnRequest);
		btnRequest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Asks for every stored value: the five time and flag requests, the two week
				// requests, then the five colors. The replies land in NotificationReceiver.
				Intent intent= null;

				intent = new Intent(MDMNotiListener.IntentStartTimeReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentEndTimeReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentExpTimeReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentIsDinnerReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentIsForceHoliReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentWeekNumReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentWeekTimeReq);
				sendBroadcast(intent);

				intent = new Intent(MDMNotiListener.IntentColorBackReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentColorLetterReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentColorNeedleReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentColorEnableReq);
				sendBroadcast(intent);
				intent = new Intent(MDMNotiListener.IntentColorDisableReq);
				sendBroadcast(intent);
			}
		});

		View btnManualStart = findViewById(R.id.btnManualStart);
		btnManualStart.setOnClickListener(mManualTimeBtn);
		View btnManualEnd = findViewById(R.id.btnManualEnd);
		btnManualEnd.setOnClickListener(mManualTimeBtn);

		View btnManualExp = findViewById(R.id.btnManualExp);
		btnManualExp.setOnClickListener(mManualTimeBtn);

		findViewById(R.id.btnGearCol1).setOnClickListener(mColorSetBtn);
		findViewById(R.id.btnGearCol2).setOnClickListener(mColorSetBtn);
		findViewById(R.id.btnGearCol3).setOnClickListener(mColorSetBtn);
		findViewById(R.id.btnGearCol4).setOnClickListener(mColorSetBtn);
		findViewById(R.id.btnGearCol5).setOnClickListener(mColorSetBtn);

		View btnDummy = findViewById(R.id.btnDummy);
		btnDummy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Posts a test notification. Its id is the current epoch milliseconds cast to int,
				// so separate clicks get different ids and do not replace each other.
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder ncomp = new NotificationCompat.Builder(MainActivity.this);
				ncomp.setContentTitle("My Notification");
				ncomp.setContentText("Notification Listener Service Example");
				ncomp.setTicker("Notification Listener Service Example");
				ncomp.setSmallIcon(R.drawable.ic_launcher);
				ncomp.setAutoCancel(true);
				nManager.notify((int)System.currentTimeMillis(),ncomp.build());
			}
		});

		View btnWeek = findViewById(R.id.btnWeekly);
		btnWeek.setOnClickListener(mWeeklyBtn);

		mIsUpdateTime = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls once a second but does the check on the UI thread, where a redraw runs
				// only when the minute differs, so the display changes at most once a minute.
				while(mIsUpdateTime){
					MainActivity.this.runOnUiThread( new Runnable() {
						@Override
						public void run() {
							Calendar newCal = Calendar.getInstance();
							if(mCurrentTime == null
								|| newCal.get(Calendar.YEAR) != mCurrentTime.get(Calendar.YEAR)
								|| newCal.get(Calendar.DAY_OF_YEAR) != mCurrentTime.get(Calendar.DAY_OF_YEAR)
								|| newCal.get(Calendar.HOUR_OF_DAY) != mCurrentTime.get(Calendar.HOUR_OF_DAY)
								|| newCal.get(Calendar.MINUTE) != mCurrentTime.get(Calendar.MINUTE))
							{
								mCurrentTime = newCal;
								updateTimeStatus();
							}
						}
					});

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		// The receiver is registered only after all views are bound, since every reply handler may
		// end in a view update; onDestroy unregisters it.
		nReceiver = new NotificationReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MDMNotiListener.IntentInitialized);
		intentFilter.addAction(MDMNotiListener.IntentStartTimeRes);
		intentFilter.addAction(MDMNotiListener.IntentEndTimeRes);
		intentFilter.addAction(MDMNotiListener.IntentExpTimeRes);
		intentFilter.addAction(MDMNotiListener.IntentIsDinnerRes);
		intentFilter.addAction(MDMNotiListener.IntentIsForceHoliRes);
		intentFilter.addAction(MDMNotiListener.IntentWeekNumRes);
		intentFilter.addAction(MDMNotiListener.IntentWeekTimeRes);
		intentFilter.addAction(MDMNotiListener.IntentColorBackRes);
		intentFilter.addAction(MDMNotiListener.IntentColorLetterRes);
		intentFilter.addAction(MDMNotiListener.IntentColorNeedleRes);
		intentFilter.addAction(MDMNotiListener.IntentColorDisableRes);
		intentFilter.addAction(MDMNotiListener.IntentColorEnableRes);
		intentFilter.addAction(GearHandlerService.IntentConnectedRes);
		registerReceiver(nReceiver, intentFilter);
		// Initial pull of all stored values; without it the screen would show nothing until the
		// service sent something on its own.
		requestAllDatas();
	}

	/**
	 * Sends twelve requests to the listener service plus a connection query to GearHandlerService;
	 * each answer arrives later as a matching broadcast.
	 */
	private void requestAllDatas(){
		Intent intent= null;
		intent = new Intent(MDMNotiListener.IntentStartTimeReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentEndTimeReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentExpTimeReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentIsDinnerReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentIsForceHoliReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentWeekNumReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentWeekTimeReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentColorBackReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentColorLetterReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentColorNeedleReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentColorEnableReq);
		sendBroadcast(intent);
		intent = new Intent(MDMNotiListener.IntentColorDisableReq);
		sendBroadcast(intent);

		intent = new Intent(GearHandlerService.IntentConnectedReq);
		sendBroadcast(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops receiving replies and ends the refresh loop started in init.
		unregisterReceiver(nReceiver);
		mIsUpdateTime = false;
	}

	/**
	 * Looks for the service's class name among running services; true selects GearHandlerService
	 * and false selects MDMNotiListener.
	 */
	private boolean serviceRunning(boolean isGearService){
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if(isGearService) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (GearHandlerService.class.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}else {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (MDMNotiListener.class.getName().equals(service.service.getClassName()))
					return true;
			}
		}
		return false;
	}

	//permission check for device
	private boolean checkAllowed()
	{
		// The secure setting lists enabled notification-listener components as text, and a
		// substring test on the listener class's package name decides. A null setting means none
		// are enabled, which gives false.
		String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		String packageName = MDMNotiListener.class.getPackage().getName();
		return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
	}

	/**
	 * Central redraw: it mirrors the flags into the controls, writes the time fields, picks the
	 * check time, then derives the totals and the milestone rows. Every state change in this class
	 * ends here.
	 */
	private void updateTimeStatus(){
		mToggleIsDinner.setChecked(mIsDinner);
		mCheckIsForceHoli.setChecked(mIsForceHoliday);

		if(mCurrentTime != null)
			mCurrentTxt.setText(mDateTimeFormat.format(mCurrentTime.getTime()));
		if(mStartTime != null)
			mStartTxt.setText(mDateTimeFormat.format(mStartTime.getTime()));
		if(mEndTime != null) {
			mEndTxt.setText(mDateTimeFormat.format(mEndTime.getTime()));
			// A set end moment wins over the current time, so a finished session's totals stop
			// changing.
			mCheckTime = mEndTime;
		}else {
			mEndTxt.setText(R.string.state_inner);
			mCheckTime = mCurrentTime;
		}

		// Excluded duration shown as hours:minutes; 8,100,000 ms prints as 02:15.
		mExpTxt.setText(String.format("%02d:%02d",mExpTime / 3600000, mExpTime % 3600000 / 60000));

		if(mCheckTime != null && mStartTime != null) {
			// A span where the check time precedes the start is clamped to zero.
			long totalVal = Math.max(0, mCheckTime.getTimeInMillis() - mStartTime.getTimeInMillis());
			mDisplayTotalTxt.setText(String.format("%02d:%02d", totalVal / 3600000, totalVal % 3600000 / 60000));

			final int day = mStartTime.get(Calendar.DAY_OF_WEEK);
			// A Saturday or Sunday start, or the forced-holiday checkbox, switches to the holiday
			// rules: no automatic break and the three-mark row.
			boolean isHoliwork = (day == Calendar.SUNDAY || day == Calendar.SATURDAY);
			isHoliwork |= mIsForceHoliday;

			long additionalExpVal = 0;
			// Dinner adds a fixed 30 minutes on top of the user-entered exclusion.
			if (mIsDinner) additionalExpVal += 30 * 60 * 1000;
			additionalExpVal += Math.max(0, mExpTime);

			long defaultExpVal = 0;
			if (isHoliwork == false) {
				defaultExpVal += (getDefaultExpMills(totalVal));
			}
			// The extra exclusion is capped so total exclusion never exceeds the total. Example:
			// start 09:00 and check 18:30 on a weekday with dinner give a total of 9.5 h, a
			// default of 1 h and an extra of 0.5 h, so excluded shows 01:30 and worked shows
			// 08:00.
			additionalExpVal = Math.min(totalVal - defaultExpVal, additionalExpVal);

			mDisplayExpTxt.setText(String.format("%02d:%02d", (defaultExpVal + additionalExpVal) / 3600000, (defaultExpVal + additionalExpVal) % 3600000 / 60000));
			// Clamped at zero. With a 2 h total and a 3 h exclusion, the extra becomes min(2 h −
			// 0, 3 h) = 2 h and worked shows 00:00.
			long workVal = Math.max(0, totalVal - (defaultExpVal + additionalExpVal));
			mDisplayWorkTxt.setText(String.format("%02d:%02d", workVal / 3600000, workVal % 3600000 / 60000));

			if (isHoliwork) {
				// Only the extra exclusion, not the automatic break, shifts the milestone marks.
				// It is cast to int, which holds about 596 hours of milliseconds.
				setHolidayTimeDisplay(mCheckTime, mStartTime, totalVal, (int) additionalExpVal);
			} else {
				setNormalTimeDisplay(mCheckTime, mStartTime, totalVal, (int) additionalExpVal);
			}
		}
		else{
			// Without a start or a check time, every derived field shows the not-checked text,
			// both milestone rows read N/A in gray, and both bar texts read N/A.
			mDisplayExpTxt.setText(R.string.state_notchecked);
			mDisplayWorkTxt.setText(R.string.state_notchecked);
			mDisplayTotalTxt.setText(R.string.state_notchecked);
			for(int i=0; i<mTimeNormalValue.getChildCount(); i++){
				((TextView)mTimeNormalValue.getChildAt(i)).setText("N/A");
				((TextView)mTimeNormalValue.getChildAt(i)).setTextColor(Color.GRAY);
			}
			for(int i=0; i<mTimeWeekendValue.getChildCount(); i++){
				((TextView)mTimeWeekendValue.getChildAt(i)).setText("N/A");
				((TextView)mTimeWeekendValue.getChildAt(i)).setTextColor(Color.GRAY);
			}
			mCurrentTimeBar.setText("N/A");
			mCurrentTimeBarBack.setText("N/A");
		}
	}

	/**
	 * Automatic break by span length: 8 h or more gives 1 h, 4.5 h (16,200,000 ms) up to 8 h gives
	 * 30 min, and anything shorter gives none. Both thresholds are inclusive.
	 */
	private long getDefaultExpMills(long targetMills){
		long retVal = 0;
		if(targetMills >= (8 * 3600000)){
			retVal += 3600000;
		}else if(targetMills >= (4.5 * 3600000)){
			retVal += 1800000;
		}
		return retVal;
	}

	/**
	 * Weekday milestones sit at 4, 9, 11, 13 and 15 hours past the start, shifted by the extra
	 * exclusion. The method returns without touching the row when the check time is before the
	 * start.
	 */
	private void setNormalTimeDisplay(Calendar currentCalMil, Calendar startCal, long totalMil, int addMil){
		if(currentCalMil.before(startCal)) return;
		long currentTimeMil = currentCalMil.getTimeInMillis();

		mTimeNormalTitle.setVisibility(View.VISIBLE);
		mTimeNormalValue.setVisibility(View.VISIBLE);
		mTimeWeekendTitle.setVisibility(View.GONE);
		mTimeWeekendValue.setVisibility(View.GONE);

		TextView[] tvMarks = new TextView[5];
		for(int i=0; i<5; i++){
			tvMarks[i] = (TextView)mTimeNormalValue.getChildAt(i);
		}
		long checkPeriod[] = new long[6];
		// Cloned so the additions below leave the caller's start Calendar unchanged.
		Calendar tempCal = (Calendar)startCal.clone();

		// The first interval begins at the unshifted start, so it alone is lengthened by the extra
		// exclusion.
		checkPeriod[0] = tempCal.getTimeInMillis();
		tempCal.add(Calendar.MILLISECOND, addMil);

		tempCal.add(Calendar.HOUR_OF_DAY, 4);
		tvMarks[0].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[1] = tempCal.getTimeInMillis();

		tempCal.add(Calendar.HOUR_OF_DAY, 5);
		tvMarks[1].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[2] = tempCal.getTimeInMillis();

		tempCal.add(Calendar.HOUR_OF_DAY, 2);
		tvMarks[2].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[3] = tempCal.getTimeInMillis();

		tempCal.add(Calendar.HOUR_OF_DAY, 2);
		tvMarks[3].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[4] = tempCal.getTimeInMillis();

		tempCal.add(Calendar.HOUR_OF_DAY, 2);
		tvMarks[4].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[5] = tempCal.getTimeInMillis();

		// Finds the interval [checkPeriod[i], checkPeriod[i+1]] that holds the current time, the
		// first one on a shared mark. A current time equal to the start falls in the first interval.
		// Past the last mark containIndex stays 5 and the free-work branch is used.
		int containIndex = 5;
		for(int i=0; i<5; i++){
			if(checkPeriod[i] <= currentTimeMil && checkPeriod[i+1] >= currentTimeMil){
				containIndex = i;
				break;
			}
		}
		// Passed marks show "OK" in blue, the current one stays red with its time, and later ones
		// are gray with their times. Example: start 09:00 with 30 extra minutes gives marks 13:30,
		// 18:30, 20:30, 22:30 and 00:30; at 19:00 the index is 2, so there are two "OK" marks and
		// 20:30 is red.
		for(int i=0; i<containIndex;i++){
			tvMarks[i].setText("OK");
			tvMarks[i].setTextColor(Color.parseColor("#FF00BFFF"));
		}
		if(containIndex < 5){
			tvMarks[containIndex].setTextColor(Color.RED);
		}
		for(int i=containIndex+1; i<5;i++){
			tvMarks[i].setTextColor(Color.GRAY);
		}
		// Past the last mark, the bar shows the free-work text at full width.
		if(containIndex == 5){
			mCurrentTimeBar.setText(getResources().getString(R.string.state_freework));
			mCurrentTimeBar.setClipBounds(new Rect(0, 0, mCurrentTimeBar.getWidth(), mCurrentTimeBar.getHeight()));
			mCurrentTimeBarBack.setText(getResources().getString(R.string.state_freework));
		}else{
			String title = "";
			switch(containIndex){
				case 0:
					title = getResources().getString(R.string.state_enabled);
					break;
				case 1:
					title = getResources().getString(R.string.state_knife);
					break;
				case 2:
					title = "A";
					break;
				case 3:
					title = "B";
					break;
				case 4:
					title = "C";
					break;
			}
			// The bar text fills the remainTime format with the stage title and the time left. At
			// 19:00 in the 18:30–20:30 stage, 01:30 remains and 30 of 120 minutes have elapsed.
			long remainTime = Math.max(0, checkPeriod[containIndex+1] - currentTimeMil);
			long progressTotal = checkPeriod[containIndex+1]-checkPeriod[containIndex];
			long progressCurrent = currentTimeMil-checkPeriod[containIndex];
			String progressTitle = String.format(getResources().getString(R.string.state_remainTime),title,String.format("%02d:%02d", remainTime / 3600000, remainTime % 3600000 / 60000));
			mCurrentTimeBar.setText(progressTitle);
			// The front bar is clipped to the elapsed fraction of its width, 25% in that example,
			// while mCurrentTimeBarBack carries the same text at full width.
			mCurrentTimeBar.setClipBounds( new Rect(0,0,(int)((double)mCurrentTimeBar.getWidth()*progressCurrent/progressTotal), mCurrentTimeBar.getHeight()) );
			mCurrentTimeBarBack.setText(progressTitle);
		}
	}

	/**
	 * Holiday milestones: three marks at 4, 6 and 8 hours past the start, shifted by the extra
	 * exclusion. Coloring and progress follow the weekday row, and index 3 means past all marks.
	 */
	private void setHolidayTimeDisplay(Calendar currentCalMil, Calendar startCal, long totalMil, int addMil){
		if(currentCalMil.before(startCal)) return;
		long currentTimeMil = currentCalMil.getTimeInMillis();

		mTimeNormalTitle.setVisibility(View.GONE);
		mTimeNormalValue.setVisibility(View.GONE);
		mTimeWeekendTitle.setVisibility(View.VISIBLE);
		mTimeWeekendValue.setVisibility(View.VISIBLE);

		TextView[] tvMarks = new TextView[3];
		for(int i=0; i<3; i++){
			tvMarks[i] = (TextView)mTimeWeekendValue.getChildAt(i);
		}
		long checkPeriod[] = new long[4];
		// Example: start 10:00 with no extra gives marks 14:00, 16:00 and 18:00; at 15:00 the
		// index is 1.
		Calendar tempCal = (Calendar)startCal.clone();

		checkPeriod[0] = tempCal.getTimeInMillis();
		tempCal.add(Calendar.MILLISECOND, addMil);

		tempCal.add(Calendar.HOUR_OF_DAY, 4);
		tvMarks[0].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[1] = tempCal.getTimeInMillis();

		tempCal.add(Calendar.HOUR_OF_DAY, 2);
		tvMarks[1].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[2] = tempCal.getTimeInMillis();

		tempCal.add(Calendar.HOUR_OF_DAY, 2);
		tvMarks[2].setText(mTimeFormat.format(tempCal.getTime()));
		checkPeriod[3] = tempCal.getTimeInMillis();

		int containIndex = 3;
		for(int i=0; i<3; i++){
			if(checkPeriod[i] <= currentTimeMil && checkPeriod[i+1] >= currentTimeMil){
				containIndex = i;
				break;
			}
		}
		for(int i=0; i<containIndex;i++){
			tvMarks[i].setText("OK");
			tvMarks[i].setTextColor(Color.parseColor("#FF00BFFF"));
		}
		if(containIndex < 3){
			tvMarks[containIndex].setTextColor(Color.RED);
		}
		for(int i=containIndex+1; i<3;i++){
			tvMarks[i].setTextColor(Color.GRAY);
		}
		if(containIndex == 3) {
			mCurrentTimeBar.setText(getResources().getString(R.string.state_freework));
			mCurrentTimeBar.setClipBounds( new Rect(0, 0, mCurrentTimeBar.getWidth(), mCurrentTimeBar.getHeight()) );
			mCurrentTimeBarBack.setText(getResources().getString(R.string.state_freework));
		}else {
			String title = "";
			switch(containIndex){
				case 0:
					title = "E";
					break;
				case 1:
					title = "S";
					break;
				case 2:
					title = "F";
					break;
			}
			// Same progress math: at 15:00 in the 14:00–16:00 stage, 01:00 remains and the front
			// bar is clipped to half its width.
			long remainTime = Math.max(0, checkPeriod[containIndex+1] - currentTimeMil);
			long progressTotal = checkPeriod[containIndex+1]-checkPeriod[containIndex];
			long progressCurrent = currentTimeMil-checkPeriod[containIndex];
			String progressTitle = String.format(getResources().getString(R.string.state_remainTime),title,String.format("%02d:%02d", remainTime / 3600000, remainTime % 3600000 / 60000));
			mCurrentTimeBar.setText(progressTitle);
			mCurrentTimeBar.setClipBounds( new Rect(0,0,(int)((double)mCurrentTimeBar.getWidth()*progressCurrent/progressTotal), mCurrentTimeBar.getHeight()) );
			mCurrentTimeBarBack.setText(progressTitle);
		}
	}

	/**
	 * True only for the manufacturer string tested below, ignoring case, on API level exactly
	 * Lollipop, since the same code is passed as both bounds.
	 */
	private static boolean isBrokenSamsungDevice() {
		return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
				&& isBetweenAndroidVersions(
				Build.VERSION_CODES.LOLLIPOP,
				Build.VERSION_CODES.LOLLIPOP));
	}

	/**
	 * Inclusive at both ends.
	 */
	private static boolean isBetweenAndroidVersions(int min, int max) {
		return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
	}
}
