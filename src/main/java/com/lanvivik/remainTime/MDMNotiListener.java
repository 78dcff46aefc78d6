/*
 * Tracks a daily working session from system notifications and publishes it to the app, a
 * home-screen widget and paired wearables. A notification listener watches posts and removals from
 * a fixed package list: a post opens or continues the day's start time and clears the end time,
 * and a removal stamps the end time. Every change goes through saveTimeValues, which persists the
 * current day plus a Monday-to-Sunday history to shared preferences, pushes a debounced JSON
 * message to watches and redraws the widget bitmap. An inner broadcast receiver answers request
 * and set actions so other components can read or edit the stored times, week history and colors.
 * The listener callbacks, the receiver and two background threads all share the service fields
 * (mTimeData, mWeekTimes and the colors).
 */
package com.lanvivik.remainTime;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification listener service that owns the current TimeData, the seven-day history and the
 * color settings. The user must enable it as a notification listener before the post and removal
 * callbacks or getActiveNotifications work.
 */
public class MDMNotiListener extends NotificationListenerService {

	private String TAG = this.getClass().getSimpleName(); 
	private GoogleApiClient mGoogleClient;
	/**
	 * Message path for Wearable messages, also reused as the extra key when the same JSON bytes
	 * are broadcast to GearHandlerService.
	 */
	static final String MSG_RECV_PATH = "RemainTime";
	
	/**
	 * Package names whose notifications count as session markers, matched by exact string equality
	 * against getPackageName(). The list includes this app's own package, so its own notifications
	 * also open and close a session.
	 */
	public static ArrayList<String> MDMNotiPackages = new ArrayList<String>(){ {
        add("com.sds.emm.emmagent.lite.samsung");
        add("com.sds.mobile.mdm.client.MDMManager");
        add("com.sds.mobile.mdm.client.MDMService");
        add("com.lanvivik.remainTime");
    }};
    
    /**
     * Broadcast once at the end of onCreate, after the receiver is registered, so listeners know
     * that requests can now be answered.
     */
    public static String IntentInitialized = "com.lanvivik.remainTime.INITIALIZED";
    /**
     * Request/response action pairs: a ...Req broadcast is answered by the matching ...Res
     * broadcast carrying the value in an extra ("timeValueMills" for times, "isDinner", "isForce",
     * "weekNum", "weekTimes").
     */
    public static String IntentStartTimeReq = "com.lanvivik.remainTime.REQUEST_START_TIME";
    public static String IntentStartTimeRes = "com.lanvivik.remainTime.RESPONSE_START_TIME";
    public static String IntentEndTimeReq = "com.lanvivik.remainTime.REQUEST_END_TIME";
    public static String IntentEndTimeRes = "com.lanvivik.remainTime.RESPONSE_END_TIME";
    public static String IntentExpTimeReq = "com.lanvivik.remainTime.REQUEST_EXP_TIME";
    public static String IntentExpTimeRes = "com.lanvivik.remainTime.RESPONSE_EXP_TIME";
    public static String IntentIsDinnerReq = "com.lanvivik.remainTime.REQUEST_IS_DINNER";
    public static String IntentIsDinnerRes = "com.lanvivik.remainTime.RESPONSE_IS_DINNER";
    public static String IntentIsForceHoliReq = "com.lanvivik.remainTime.REQUEST_IS_FORCE_HOLIDAY";
    public static String IntentIsForceHoliRes = "com.lanvivik.remainTime.RESPONSE_IS_FORCE_HOLIDAY";
    
    
    /**
     * Set actions write a value into the service, persist it and push it out; the new value
     * travels in the same extra key that the matching response uses.
     */
    public static String IntentSetStartTimeReq = "com.lanvivik.remainTime.SET_START_TIME";
    public static String IntentSetEndTimeReq = "com.lanvivik.remainTime.SET_END_TIME";
    public static String IntentSetExpTimeReq = "com.lanvivik.remainTime.SET_EXP_TIME";
    public static String IntentSetIsDinnerReq = "com.lanvivik.remainTime.SET_IS_DINNER";
    public static String IntentSetIsForceHoliReq = "com.lanvivik.remainTime.SET_IS_FORCE_HOLIDAY";
    
    //***color관련   
    public static String IntentColorBackReq = "com.lanvivik.remainTime.REQUEST_COLOR_BACK";
    /**
     * Color request/response pair under the "color" extra; color values are kept as strings and
     * passed through without parsing here.
     */
    public static String IntentColorBackRes = "com.lanvivik.remainTime.RESPONSE_COLOR_BACK";    
    public static String IntentColorLetterReq = "com.lanvivik.remainTime.REQUEST_COLOR_LETTER";
    public static String IntentColorLetterRes = "com.lanvivik.remainTime.RESPONSE_COLOR_LETTER";    
    public static String IntentColorNeedleReq = "com.lanvivik.remainTime.REQUEST_COLOR_NEEDLE";
    public static String IntentColorNeedleRes = "com.lanvivik.remainTime.RESPONSE_COLOR_NEEDLE";    
    public static String IntentColorDisableReq = "com.lanvivik.remainTime.REQUEST_COLOR_DISABLE";
    public static String IntentColorDisableRes = "com.lanvivik.remainTime.RESPONSE_COLOR_DISABLE";    
    public static String IntentColorEnableReq = "com.lanvivik.remainTime.REQUEST_COLOR_ENABLE";
    public static String IntentColorEnableRes = "com.lanvivik.remainTime.RESPONSE_COLOR_ENABLE";
    
    public static String IntentSetColorBackReq = "com.lanvivik.remainTime.SET_COLOR_BACK";
    public static String IntentSetColorLetterReq = "com.lanvivik.remainTime.SET_COLOR_LETTER";
    public static String IntentSetColorNeedleReq = "com.lanvivik.remainTime.SET_COLOR_NEEDLE";
    public static String IntentSetColorDisableReq = "com.lanvivik.remainTime.SET_COLOR_DISABLE";
    public static String IntentSetColorEnableReq = "com.lanvivik.remainTime.SET_COLOR_ENABLE";    
    
    //***week 관련
    public static String IntentWeekNumReq = "com.lanvivik.remainTime.REQUEST_WEEK_NUMBER";
    public static String IntentWeekNumRes = "com.lanvivik.remainTime.RESPONSE_WEEK_NUMBER";
    public static String IntentWeekTimeReq = "com.lanvivik.remainTime.REQUEST_WEEK_TIME";
    public static String IntentWeekTimeRes = "com.lanvivik.remainTime.RESPONSE_WEEK_TIME";
    
    /**
     * Set-week actions carry "weekNum" as an int and "weekTimes" as a string array of up to seven
     * entries in Monday-first order.
     */
    public static String IntentSetWeekNumReq = "com.lanvivik.remainTime.SET_WEEK_NUMBER";
    public static String IntentSetWeekTimeReq = "com.lanvivik.remainTime.SET_WEEK_TIME";
    
   
    
   //보편적으로 쓰이는 관련 매개변수    
    public static String mPrefTimeTitle = "TimeMills";
    /**
     * Keys in the "TimeMills" preference file; start and end are epoch milliseconds, while the exp
     * value is used by drawInnerTimeArc as a duration added to the start.
     */
    public static String mPrefTimeStart = "StartTimeMills";
    public static String mPrefTimeEnd = "EndTimeMills";
    public static String mPrefTimeExp = "ExpTimeMills";
    public static String mPrefIsDinner = "ExpIsDinner";
    public static String mPrefIsForceHoli = "ExpIsForceHoliday";
    //***week 관련
    public static String mPrefWeekNum = "WeekNumber";
    
    /**
     * Seven keys hold the TimeData.ConvToString form of the Monday (WeekTimes1) to Sunday
     * (WeekTimes7) slots.
     */
    public static String mPrefWeekTime1 = "WeekTimes1";
    public static String mPrefWeekTime2 = "WeekTimes2";
    public static String mPrefWeekTime3 = "WeekTimes3";
    public static String mPrefWeekTime4 = "WeekTimes4";
    public static String mPrefWeekTime5 = "WeekTimes5";
    public static String mPrefWeekTime6 = "WeekTimes6";
    public static String mPrefWeekTime7 = "WeekTimes7";
    /**
     * Separate "ColorSet" preference file for the five color strings, written by saveColorValues
     * and read by loadColorValues.
     */
    public static String mPrefColorTitle = "ColorSet";
    public static String mPrefColorBack = "ColorBack";
    public static String mPrefColorLetter = "ColorLetter";
    public static String mPrefColorNeedle = "ColorNeedle";
    public static String mPrefColorEnable = "ColorEnable";
    public static String mPrefColorDisable = "ColorDisable";
    
    /**
     * Set when a matching notification is posted or found active; cleared on removal and at the
     * start of every checkCurrentStatus scan.
     */
    private boolean mIsNotiPosted = false;
    /**
     * Current day's session. updateStartNoti replaces it with a fresh instance when it decides a
     * new day began, so no per-day flag of the previous day carries over.
     */
    private TimeData mTimeData = new TimeData();
    
    /**
     * These defaults must match the fallbacks in loadColorValues, which overwrites them during
     * onCreate.
     */
    public String mColorBack = "#000000";
    public String mColorLetter = "#FFFFFF";
    public String mColorNeedle = "#FF0000";
    public String mColorEnable = "#FF0000";
    public String mColorDisable = "#888888";
    
    
    
    
    /**
     * Week of year that the seven slots in mWeekTimes belong to, computed with the Monday-first,
     * four-day-minimum rule in saveTimeValues; 0 when nothing was stored.
     */
    private int mWeekNumber = 0;
    /**
     * Index 0 is Monday and 6 is Sunday, matching the (DAY_OF_WEEK + 5) % 7 mapping in
     * saveTimeValues. The list must keep exactly seven entries because loading, saving and
     * sendWeekTimes address indices 0 to 6.
     */
    private ArrayList<TimeData> mWeekTimes = new ArrayList<TimeData>(){ {
        add(new TimeData());	//월요일 부터
        add(new TimeData());
        add(new TimeData());
        add(new TimeData());
        add(new TimeData());
        add(new TimeData());
        add(new TimeData());	//일요일 까지
    }};    
    
    

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Google Play services client for the Wearable API. The callbacks only log; sendToWatch
        // checks isConnected before each send instead of tracking connection state here.
        mGoogleClient = new GoogleApiClient.Builder(this)
        .addApi(Wearable.API)
        .addConnectionCallbacks(
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.i(TAG, "Watch connected!!");
                    }
                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.i(TAG, "Watch connect suspended!!"); 
                    }
                }
        )
        .addOnConnectionFailedListener(
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.i(TAG, "Watch connect failed!!"); 
                    }
                }
        )
        .build();
        // connect() returns at once, and any push attempted before the connection completes is
        // skipped by the isConnected check, not queued.
        mGoogleClient.connect();
        
        // Cleared so that the first sendToWatch call starts a sender thread.
        mIsSendPending = false;
    	// Stored values load before the active-notification scan, so the scan compares against the
    	// previous start time rather than zero.
    	loadTimeValues();   	
    	// saveTimeValues, reached from here when a matching notification is active, checks
    	// nlservicereciver and mWidgetHandler for null because both are created only further down.
    	checkCurrentStatus();
        loadColorValues();
    	
    	// Its session values stay at zero, so the widget draws no inner ring, until the next
    	// saveTimeValues call passes values in.
    	mWidgetHandler = new WidgetHandler();
    	
    	
    	// One receiver handles every request, set and color action plus the widget-refresh and
    	// watch-connection broadcasts. An action missing from this filter never reaches onReceive.
    	nlservicereciver = new NotiServiceReceiver();
    	IntentFilter ifilter = new IntentFilter();
    	ifilter.addAction(IntentStartTimeReq);
    	ifilter.addAction(IntentEndTimeReq);
    	ifilter.addAction(IntentExpTimeReq);
    	ifilter.addAction(IntentIsDinnerReq);
    	ifilter.addAction(IntentIsForceHoliReq);
    	ifilter.addAction(IntentWeekNumReq);
    	ifilter.addAction(IntentWeekTimeReq);
    	
    	ifilter.addAction(IntentSetStartTimeReq);
    	ifilter.addAction(IntentSetEndTimeReq);
    	ifilter.addAction(IntentSetExpTimeReq);
    	ifilter.addAction(IntentSetIsDinnerReq);
    	ifilter.addAction(IntentSetIsForceHoliReq);
    	ifilter.addAction(IntentSetWeekNumReq);
    	ifilter.addAction(IntentSetWeekTimeReq);
    	
    	
    	ifilter.addAction(IntentColorBackReq);
    	ifilter.addAction(IntentColorLetterReq);
    	ifilter.addAction(IntentColorNeedleReq);
    	ifilter.addAction(IntentColorDisableReq);
    	ifilter.addAction(IntentColorEnableReq);
    	
    	ifilter.addAction(IntentSetColorBackReq);
    	ifilter.addAction(IntentSetColorLetterReq);
    	ifilter.addAction(IntentSetColorNeedleReq);
    	ifilter.addAction(IntentSetColorDisableReq);
    	ifilter.addAction(IntentSetColorEnableReq);
    	
    	// The service both sends and receives this action: the update thread broadcasts it and the
    	// receiver redraws the widgets when it arrives.
    	ifilter.addAction(WatchWidget.WidgetUpdateReq);
    	// Reply from GearHandlerService about the watch connection; a true "isConnected" triggers
    	// a full push.
    	ifilter.addAction(GearHandlerService.IntentConnectedRes);
        registerReceiver(nlservicereciver,ifilter);   
        // Sent only after registerReceiver, so requests prompted by this broadcast can already be
        // handled.
        nlservicereciver.sendServiceReady();
        
        // Loop flag read by the update thread; it is volatile so that the write in onDestroy
        // becomes visible to that thread.
        mIsUpdating = true;
        
        //위젯 갱신 요청을 주기적으로 보낸다.
        mThreadWidgetUpdate = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Each pass broadcasts one refresh request and then sleeps WIDGET_UPDATE_INTERVAL
				// (10 000 ms), so the widget clock is redrawn about every 10 seconds. An interrupt
				// is only logged, so the loop ends only when mIsUpdating turns false.
				while(mIsUpdating){
					// When the base context is null, this pass skips the broadcast and just
					// sleeps.
					Context currContext = MDMNotiListener.this.getBaseContext(); 
			    	if(currContext != null){
			    		Intent updateReq = new Intent(WatchWidget.WidgetUpdateReq);
						currContext.sendBroadcast(updateReq);
			    	}
			    	
			    	try {
						Thread.sleep(WIDGET_UPDATE_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	
				}	
			}
		});
        mThreadWidgetUpdate.start();
        
        //기어서비스 실행
        Intent intentG = new Intent(this, GearHandlerService.class);
    	// Starts GearHandlerService, which sends the connection replies and receives the time-info
    	// broadcast from sendToWatch.
    	startService(intentG);
    	
    }
    
    /**
     * Rebuilds the posted flag from the notifications currently showing. It clears mIsNotiPosted
     * and runs every active notification through updateStartNoti, so each matching one re-applies
     * the day-start rules, broadcasts and saves.
     */
    private void checkCurrentStatus(){
    	StatusBarNotification[] currNotis = null;
    	try{
			// Any exception is logged and the scan then behaves as if no notification were active.
			currNotis = this.getActiveNotifications();
		}catch(Exception e){
			Log.i(TAG, e.toString());
		}
    	
    	
    	// Cleared before the scan so the flag ends true only if at least one active notification
    	// comes from a listed package.
    	mIsNotiPosted = false;
    	if(currNotis != null)
    	{
    		for(int i = 0; i < currNotis.length; i++){
    			updateStartNoti(currNotis[i]);    			
    		}
    	}
    }
    
    
    
    
    
    
    //***post remove
    
    @Override
    public void onDestroy() {
    	super.onDestroy();    	
    	
    	// Stops the update loop. join waits at most one second while the thread may be inside its
    	// 10-second sleep, so the thread can outlive this call until its sleep ends.
    	mIsUpdating = false;    	
    	try {
			mThreadWidgetUpdate.join(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	
    	if(mGoogleClient != null){
    		if(mGoogleClient.isConnected()){
    			mGoogleClient.disconnect();
    		}
    	}
    	
    	// Unregistered before the final save; saveTimeValues still calls sendToWatch, which needs
    	// only the receiver object, not its registration.
    	unregisterReceiver(nlservicereciver);
    	// The final save also schedules a watch push and redraws the widgets.
    	saveTimeValues();
    	
    	// Requests a new start of this service right after its teardown.
    	Intent intent = new Intent(this, MDMNotiListener.class);
        startService(intent);
    }
     
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to recreate the service after it is killed; the incoming
    	// intent itself is ignored.
    	return Service.START_STICKY;
    }
    
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) { 
    	// Every posted notification goes through the same rules used by the startup scan.
    	updateStartNoti(sbn);
    }    
     
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    	// Passing false means only removals from the listed packages end the session.
    	updateEndNoti(sbn, false);    
    }
    
    /**
     * Applies the day-start rules for a notification from a listed package. The saved start is
     * replaced by the post time when no start exists, when the saved start is later than the post,
     * or when the post is at or after 06:00 and either falls on a later day or the saved start was
     * before 06:00 on the same day. Otherwise the earlier start is kept. In every matching case
     * the end is reset to 0 and all values are broadcast, saved and pushed.
     */
    private void updateStartNoti(StatusBarNotification sbn){
    	if(sbn != null){
            Log.i(TAG,"**********  onNotificationPosted");
            Log.i(TAG,"ID :"+sbn.getId()+"t"+sbn.getNotification().tickerText+"t"+sbn.getPackageName());		
            
        	if(MDMNotiPackages.contains(sbn.getPackageName()))
        	{
        		mIsNotiPosted = true;
        		
        		// 날짜 바뀌는 부분은 검색된 네이밍에 대해서만 적용하기로
        		Calendar postTime = Calendar.getInstance();
        		// Uses the notification's own post time, not the moment this callback runs, so the
        		// startup scan dates each active notification by when it was first posted.
        		postTime.setTimeInMillis(sbn.getPostTime());        		
        		Log.i(TAG, postTime.toString());      
        		
        		Calendar lastStartTime = Calendar.getInstance();
        		lastStartTime.setTimeInMillis(mTimeData.mStartTimeMills);
        		Log.i(TAG, lastStartTime.toString());
        		
        		// Example: with a saved start of Monday 08:00, a post on Tuesday at 02:00 is a
        		// later day but before 06:00, so the Monday start is kept; a post on Tuesday at
        		// 07:10 replaces it with a fresh TimeData starting at 07:10.
        		if(mTimeData.mStartTimeMills == 0 || 
        			lastStartTime.after(postTime)){	//처음이거나 포스트된 시간이 마지막 시간보다 이전
        			
        			mTimeData = new TimeData();
        			mTimeData.mStartTimeMills = postTime.getTime().getTime();
        			
        		}else if(postTime.get(Calendar.DAY_OF_YEAR) == lastStartTime.get(Calendar.DAY_OF_YEAR) &&
        				postTime.get(Calendar.YEAR) == lastStartTime.get(Calendar.YEAR) ){	//같은 날이면서
        			
        			// Same day: a saved start of 05:30 followed by a post at 07:10 restarts the
        			// day at 07:10, while two posts both after 06:00 keep the first start.
        			if(lastStartTime.get(Calendar.HOUR_OF_DAY) < 6 &&	//마지막 시간이 6시 이전에 
        				postTime.get(Calendar.HOUR_OF_DAY) >= 6){		//포스트된 시간이 6시 이후
        				//실제로는 여러번 해지되겠지만 처리상 문제 없으므로.
        				mTimeData = new TimeData();
            			mTimeData.mStartTimeMills = postTime.getTime().getTime();
        			}	
        		}else if(postTime.get(Calendar.HOUR_OF_DAY) >= 6){		//포스트된 시간이 6시 이후이면
        			mTimeData = new TimeData();
        			mTimeData.mStartTimeMills = postTime.getTime().getTime();
        		}
        		
        		// Each send that ends in sendToWatch only schedules the shared debounced push, so
        		// this burst of sends produces a single watch message.
        		nlservicereciver.sendStartTime();
        		// A zero end marks the session as running; drawInnerTimeArc then measures against
        		// the current time and uses the enabled paints.
        		mTimeData.mEndTimeMills = 0;	//post되었으므로 0으로 한다. 
        		nlservicereciver.sendEndTime();
        		
        		//주시간 정보도 설정한다.
        		nlservicereciver.sendWeekNum();
        		nlservicereciver.sendWeekTimes();
        		
        		nlservicereciver.sendExpTime();
        		nlservicereciver.sendIsDinner();
        		nlservicereciver.sendIsForceHoliday();
        		
        		// Persists the state, overwrites the week slot for the start day, and refreshes
        		// watch and widget.
        		saveTimeValues();
        	}
    	}
    	
    }
    
    /**
     * Ends the session by stamping the current wall-clock time as the end, when the removal comes
     * from a listed package or forceSetNow is true, then broadcasts and saves. The end is the
     * moment this callback runs, not a time taken from the notification.
     */
    private void updateEndNoti(StatusBarNotification sbn, boolean forceSetNow){
    	Log.i(TAG, "********** onNotificationRemoved");
        if(sbn != null)
            Log.i(TAG,"ID :"+sbn.getId()+"t"+sbn.getNotification().tickerText+"t"+sbn.getPackageName());       

        // forceSetNow skips the package check; when it is false, sbn must be non-null because its
        // package name is read.
        if(forceSetNow || MDMNotiPackages.contains(sbn.getPackageName()))
        {
            mIsNotiPosted = false;
            mTimeData.mEndTimeMills = new Date().getTime();
            nlservicereciver.sendEndTime();
            
            //주시간 정보도 설정한다.
    		nlservicereciver.sendWeekNum();
    		nlservicereciver.sendWeekTimes();
    		
    		saveTimeValues();
        }
    }

    /**
     * Writes the current day to preferences, files it into the week history, then notifies watch
     * and widget. The history is keyed by the start time: weeks start on Monday and week one needs
     * at least four days, and a start in a different week number replaces all seven slots with
     * fresh TimeData before today's slot is set. commit() writes synchronously on the calling
     * thread.
     */
    private void saveTimeValues(){

    	SharedPreferences prefs = MDMNotiListener.this.getSharedPreferences(mPrefTimeTitle, Context.MODE_PRIVATE);		
		SharedPreferences.Editor edStart = prefs.edit();		
		edStart.putLong(mPrefTimeStart, mTimeData.mStartTimeMills);
		edStart.putLong(mPrefTimeEnd, mTimeData.mEndTimeMills);
		edStart.putLong(mPrefTimeExp, mTimeData.mExpTimeMills);
		edStart.putBoolean(mPrefIsDinner, mTimeData.mIsDinner);
		edStart.putBoolean(mPrefIsForceHoli, mTimeData.mIsForceHoli);
		
		Calendar startDay = Calendar.getInstance();
		startDay.setFirstDayOfWeek(Calendar.MONDAY);
		startDay.setMinimalDaysInFirstWeek(4);
		startDay.setTimeInMillis(mTimeData.mStartTimeMills);
		
    	// This also fires after the set-week action changed mWeekNumber, so a number that does not
    	// match the start day's week clears the history and is replaced by that week.
    	if(mWeekNumber != startDay.get(Calendar.WEEK_OF_YEAR)) 
    	{
    		mWeekTimes = new ArrayList<TimeData>(){ {
    	        add(new TimeData());	//월요일 부터
    	        add(new TimeData());
    	        add(new TimeData());
    	        add(new TimeData());
    	        add(new TimeData());
    	        add(new TimeData());
    	        add(new TimeData());	//일요일 까지
    	    }};
    		
    	    mWeekNumber = startDay.get(Calendar.WEEK_OF_YEAR);  	    
    	}
    	
    	// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); (d + 5) % 7 maps Monday 2 to 0,
    	// Saturday 7 to 5 and Sunday 1 to 6. The slot receives mTimeData.clone() rather than the
    	// live object.
    	mWeekTimes.set((startDay.get(Calendar.DAY_OF_WEEK)+5)%7, mTimeData.clone());

		edStart.putInt(mPrefWeekNum, mWeekNumber);
	
		edStart.putString(mPrefWeekTime1, TimeData.ConvToString(mWeekTimes.get(0)));
		edStart.putString(mPrefWeekTime2, TimeData.ConvToString(mWeekTimes.get(1)));
		edStart.putString(mPrefWeekTime3, TimeData.ConvToString(mWeekTimes.get(2)));
		edStart.putString(mPrefWeekTime4, TimeData.ConvToString(mWeekTimes.get(3)));
		edStart.putString(mPrefWeekTime5, TimeData.ConvToString(mWeekTimes.get(4)));
		edStart.putString(mPrefWeekTime6, TimeData.ConvToString(mWeekTimes.get(5)));
		edStart.putString(mPrefWeekTime7, TimeData.ConvToString(mWeekTimes.get(6)));
		
		edStart.commit(); 
		
		
		
		// Still null during the startup scan in onCreate, before the receiver exists.
		if(nlservicereciver != null)
    		nlservicereciver.sendToWatch();
		
		// Widget values are copied in only here, so the widget shows what was last saved.
		if(mWidgetHandler != null){
			mWidgetHandler.updateWidgetValue(
					mTimeData.mStartTimeMills, 
					mTimeData.mEndTimeMills, 
					mTimeData.mExpTimeMills, 
					mTimeData.mIsForceHoli, 
					mTimeData.mIsDinner);
			mWidgetHandler.updateWidget(MDMNotiListener.this);
		}
    }
    
    /**
     * Restores the current day and the week history from "TimeMills". Missing keys fall back to 0,
     * false and an empty string, and each slot takes whatever TimeData.ConvFromString returns for
     * its stored text.
     */
    private void loadTimeValues(){
    	SharedPreferences prefs = getSharedPreferences(mPrefTimeTitle, Context.MODE_PRIVATE);		
		// A fresh TimeData is filled, so no field from an earlier instance remains.
		mTimeData = new TimeData();
		mTimeData.mStartTimeMills = prefs.getLong(mPrefTimeStart, 0);
		mTimeData.mEndTimeMills = prefs.getLong(mPrefTimeEnd, 0);
		mTimeData.mExpTimeMills = prefs.getLong(mPrefTimeExp, 0);
		mTimeData.mIsDinner = prefs.getBoolean(mPrefIsDinner, false);
		mTimeData.mIsForceHoli = prefs.getBoolean(mPrefIsForceHoli, false);
		
		mWeekNumber = prefs.getInt(mPrefWeekNum, 0);
	
		mWeekTimes.set(0, TimeData.ConvFromString(prefs.getString(mPrefWeekTime1, "")));
		mWeekTimes.set(1, TimeData.ConvFromString(prefs.getString(mPrefWeekTime2, "")));
		mWeekTimes.set(2, TimeData.ConvFromString(prefs.getString(mPrefWeekTime3, "")));
		mWeekTimes.set(3, TimeData.ConvFromString(prefs.getString(mPrefWeekTime4, "")));
		mWeekTimes.set(4, TimeData.ConvFromString(prefs.getString(mPrefWeekTime5, "")));
		mWeekTimes.set(5, TimeData.ConvFromString(prefs.getString(mPrefWeekTime6, "")));
		mWeekTimes.set(6, TimeData.ConvFromString(prefs.getString(mPrefWeekTime7, "")));
		
    }
    
    
    /**
     * Persists the five colors and schedules a watch push. The widget is not redrawn because its
     * paints use fixed colors.
     */
    private void saveColorValues(){

    	SharedPreferences prefs = MDMNotiListener.this.getSharedPreferences(mPrefColorTitle, Context.MODE_PRIVATE);		
		SharedPreferences.Editor edStart = prefs.edit();		
		
		edStart.putString(mPrefColorBack, mColorBack);
		edStart.putString(mPrefColorLetter, mColorLetter);
		edStart.putString(mPrefColorNeedle, mColorNeedle);		
		edStart.putString(mPrefColorDisable, mColorDisable);
		edStart.putString(mPrefColorEnable, mColorEnable);		
		
		edStart.commit(); 
		
		
		
		if(nlservicereciver != null)
    		nlservicereciver.sendToWatch();
    }
        
    /**
     * Reads the colors with the same defaults as the field initializers; onCreate calls it once.
     */
    private void loadColorValues(){
    	SharedPreferences prefs = getSharedPreferences(mPrefColorTitle, Context.MODE_PRIVATE);		
		
		mColorBack = prefs.getString(mPrefColorBack, "#000000");
		mColorLetter = prefs.getString(mPrefColorLetter, "#FFFFFF");
		mColorNeedle = prefs.getString(mPrefColorNeedle, "#FF0000");
		mColorDisable = prefs.getString(mPrefColorDisable, "#888888");
		mColorEnable = prefs.getString(mPrefColorEnable, "#FF0000");
    }
    
    /**
     * Debounce flag shared by sendToWatch and the sender thread it starts; it is true while a push
     * is waiting out its one-second delay.
     */
    private boolean mIsSendPending = false;
    
    /**
     * Answers the actions in the filter built in onCreate and holds the send helpers that the rest
     * of the service calls. It reads and writes the outer service's fields directly.
     */
    class NotiServiceReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Chooses a branch by the action string. Time request actions rescan the active
    	 * notifications before replying, so the reply reflects what is showing now. Set actions
    	 * write the field and save; the single-day setters also re-send the week number and times,
    	 * because saving may have changed them.
    	 */
    	public void onReceive(Context context, Intent intent) {
    		
    		if(intent.getAction() == IntentStartTimeReq){
    			checkCurrentStatus();
    			sendStartTime();
    		}else if(intent.getAction() == IntentEndTimeReq){
    			checkCurrentStatus();
    			sendEndTime();
    		}else if(intent.getAction() == IntentExpTimeReq){
    			checkCurrentStatus();
    			sendExpTime();
    		}else if(intent.getAction() == IntentIsDinnerReq){
    			checkCurrentStatus();
    			sendIsDinner();
    		}else if(intent.getAction() == IntentIsForceHoliReq){
    			checkCurrentStatus();
    			sendIsForceHoliday();
    		}else if(intent.getAction() == IntentWeekNumReq){
    			checkCurrentStatus();
    			sendWeekNum();
    		}else if(intent.getAction() == IntentWeekTimeReq){
    			checkCurrentStatus();
    			sendWeekTimes();
    		}else if(intent.getAction() == IntentSetStartTimeReq){
    			// A missing extra stores 0; a zero start makes the widget skip its inner ring, and
    			// the next matching post starts a new day.
    			mTimeData.mStartTimeMills = intent.getLongExtra("timeValueMills", 0);
    			saveTimeValues();
    			
    			sendWeekNum();	//추가적으로 보내준다.
    			sendWeekTimes();
    		}else if(intent.getAction() == IntentSetEndTimeReq){
    			mTimeData.mEndTimeMills = intent.getLongExtra("timeValueMills", 0);
    			saveTimeValues();
    			
    			sendWeekNum();	//추가적으로 보내준다.
    			sendWeekTimes();
    		}else if(intent.getAction() == IntentSetExpTimeReq){
    			mTimeData.mExpTimeMills = intent.getLongExtra("timeValueMills", 0);
    			saveTimeValues();
    			
    			sendWeekNum();	//추가적으로 보내준다.
    			sendWeekTimes();
    		}else if(intent.getAction() == IntentSetIsDinnerReq){
    			mTimeData.mIsDinner = intent.getBooleanExtra("isDinner", false);
    			saveTimeValues();
    			
    			sendWeekNum();	//추가적으로 보내준다.
    			sendWeekTimes();
    		}else if(intent.getAction() == IntentSetIsForceHoliReq){
    			mTimeData.mIsForceHoli = intent.getBooleanExtra("isForce", false);
    			saveTimeValues();
    			
    			sendWeekNum();	//추가적으로 보내준다.
    			sendWeekTimes();
    		}else if(intent.getAction() == IntentSetWeekNumReq){
    			// The number is saved as given. saveTimeValues then compares it with the start
    			// day's week and, when they differ, resets all seven slots and adopts the start
    			// day's week.
    			mWeekNumber = intent.getIntExtra("weekNum", 0);
    			saveTimeValues();
    		}else if(intent.getAction() == IntentSetWeekTimeReq){
    			// Entries are copied into slots by index, so the array must hold at most seven. An
    			// entry for which TimeData.ConvFromString returns null leaves the existing slot in
    			// place.
    			String[] weekDatasStr = intent.getStringArrayExtra("weekTimes");
    			for(int i = 0; i < weekDatasStr.length;i++)
    			{
    				TimeData tempRecvData = TimeData.ConvFromString(weekDatasStr[i]);
    				if(tempRecvData != null)
    					mWeekTimes.set(i, tempRecvData);
    			}    			
    			saveTimeValues();
    		}else if(intent.getAction() == WatchWidget.WidgetUpdateReq){
    			if(mWidgetHandler != null)
    				mWidgetHandler.updateWidget(context);
    		}else if(intent.getAction() == GearHandlerService.IntentConnectedRes){
    			// Only a true value triggers the full push to watches.
    			boolean isConnected = intent.getBooleanExtra("isConnected", false);
    			if(isConnected){
    				sendToWatch();
    			}
    			
    		}else if(intent.getAction() == IntentColorBackReq){
    			sendColorBack();
    		}else if(intent.getAction() == IntentColorLetterReq){
    			sendColorLetter();
    		}else if(intent.getAction() == IntentColorNeedleReq){
    			sendColorNeedle();
    		}else if(intent.getAction() == IntentColorEnableReq){
    			sendColorEnable();
    		}else if(intent.getAction() == IntentColorDisableReq){
    			sendColorDisable();
    		}else if(intent.getAction() == IntentSetColorBackReq){
    			// Color setters store the "color" extra as given and persist it; no response is
    			// broadcast, so callers read values back through the request actions.
    			mColorBack = intent.getStringExtra("color");
    			saveColorValues();
    		}else if(intent.getAction() == IntentSetColorLetterReq){
    			mColorLetter = intent.getStringExtra("color");
    			saveColorValues();
    		}else if(intent.getAction() == IntentSetColorNeedleReq){
    			mColorNeedle = intent.getStringExtra("color");
    			saveColorValues();
    		}else if(intent.getAction() == IntentSetColorEnableReq){
    			mColorEnable = intent.getStringExtra("color");
    			saveColorValues();
    		}else if(intent.getAction() == IntentSetColorDisableReq){
    			mColorDisable = intent.getStringExtra("color");
    			saveColorValues();
    		}
    	}
    	
    	public void sendServiceReady(){
    		Intent i = new Intent(IntentInitialized);    			
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	/**
    	 * Each single-value send broadcasts its response and schedules a watch push; the week and
    	 * color sends only broadcast.
    	 */
    	public void sendStartTime(){    		
    		Intent i = new Intent(IntentStartTimeRes);
    		i.putExtra("timeValueMills", mTimeData.mStartTimeMills);
    		
    		MDMNotiListener.this.sendBroadcast(i);
    		
    		sendToWatch();
    	}
    	
    	public void sendEndTime(){    		
    		Intent i = new Intent(IntentEndTimeRes);
    		i.putExtra("timeValueMills", mTimeData.mEndTimeMills);
    		
    		MDMNotiListener.this.sendBroadcast(i);
    		
    		sendToWatch();
    	}
    	
    	public void sendExpTime(){    		
    		Intent i = new Intent(IntentExpTimeRes);
    		i.putExtra("timeValueMills", mTimeData.mExpTimeMills);
    		
    		MDMNotiListener.this.sendBroadcast(i);
    		
    		sendToWatch();
    	}
    	
    	public void sendIsDinner(){    		
    		Intent i = new Intent(IntentIsDinnerRes);
    		i.putExtra("isDinner", mTimeData.mIsDinner);
    		
    		MDMNotiListener.this.sendBroadcast(i);
    		
    		sendToWatch();
    	}
    	
    	public void sendIsForceHoliday(){    		
    		Intent i = new Intent(IntentIsForceHoliRes);
    		i.putExtra("isForce", mTimeData.mIsForceHoli);
    		
    		MDMNotiListener.this.sendBroadcast(i);
    		
    		sendToWatch();
    	}
    	
    	public void sendWeekNum(){
    		Intent i = new Intent(IntentWeekNumRes);    			
    		i.putExtra("weekNum", mWeekNumber);    		
    		MDMNotiListener.this.sendBroadcast(i);
    		
    	}
    	
    	/**
    	 * Always builds a seven-element array in Monday-first order, the same form that
    	 * IntentSetWeekTimeReq accepts.
    	 */
    	public void sendWeekTimes(){    		
    		
    		Intent i = new Intent(IntentWeekTimeRes);
    		String[] weekDatasStr = new String[7];
    		for(int index = 0; index < mWeekTimes.size(); index++){   			
    			weekDatasStr[index] = TimeData.ConvToString(mWeekTimes.get(index)); 			
    		}    		
    		i.putExtra("weekTimes", weekDatasStr);
    		
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	public void sendColorBack(){    		
    		Intent i = new Intent(IntentColorBackRes);    		
    		i.putExtra("color", mColorBack);    		
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	public void sendColorLetter(){    		
    		Intent i = new Intent(IntentColorLetterRes);    		
    		i.putExtra("color", mColorLetter);    		
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	public void sendColorNeedle(){    		
    		Intent i = new Intent(IntentColorNeedleRes);    		
    		i.putExtra("color", mColorNeedle);    		
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	public void sendColorEnable(){    		
    		Intent i = new Intent(IntentColorEnableRes);    		
    		i.putExtra("color", mColorEnable);    		
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	public void sendColorDisable(){    		
    		Intent i = new Intent(IntentColorDisableRes);    		
    		i.putExtra("color", mColorDisable);    		
    		MDMNotiListener.this.sendBroadcast(i);
    	}
    	
    	/**
    	 * Collapses bursts of calls into one push. The first call starts a thread, and later calls
    	 * return while the flag is set. The thread waits one second, clears the flag and only then
    	 * reads the fields, so the message carries the state at send time, and any change after
    	 * the flag clears starts another push.
    	 */
    	public void sendToWatch(){    		
    		if(mIsSendPending == false){
    			mIsSendPending = true; 
    			
    			new Thread(new Runnable() {
        			
        			@Override
        			public void run() {
        				try {
							// The delay also lets a burst, such as the chain of sends in
							// updateStartNoti, finish before the values are read.
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
        				mIsSendPending = false;
        				
        				// Time fields go under "startTime", "endTime", "expTime", "isDinner" and
        				// "isForceHoli", with the colors nested under "colorData". These key
        				// spellings, including "colorDisbled", are the payload format, so changing
        				// one changes what every reader receives.
        				JSONObject sendData = new JSONObject();
        				try {
        					 	sendData.put("startTime", mTimeData.mStartTimeMills);
        		                sendData.put("endTime", mTimeData.mEndTimeMills);
        		                sendData.put("expTime", mTimeData.mExpTimeMills);
        		                sendData.put("isDinner", mTimeData.mIsDinner);
        		                sendData.put("isForceHoli", mTimeData.mIsForceHoli);
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
        				
        				JSONObject sendColor = new JSONObject();
        				try {
        		                sendColor.put("colorBack", mColorBack);
        		                sendColor.put("colorLetter", mColorLetter);
        		                sendColor.put("colorNeedle", mColorNeedle);
        		                sendColor.put("colorDisbled", mColorDisable);
        		                sendColor.put("colorEnabled", mColorEnable);
        		                sendData.put("colorData",sendColor);
        				} catch (JSONException e) {
        					e.printStackTrace();
        				}
		        	
        				// await() blocks this sender thread until the node list and then each send
        				// complete. One message goes to each connected node, and a failed send is
        				// only logged, not retried.
        				if (mGoogleClient != null && mGoogleClient.isConnected()) {
        					//연결된 노드 리스트를 가져옴
        					NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
        					for (Node node : nodes.getNodes()) {
        						MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(
        							mGoogleClient, node.getId(), MSG_RECV_PATH, sendData.toString().getBytes(Charset.forName("UTF-8"))).await();
        						if (result.getStatus().isSuccess()) {
        							//전송 성공 로그 
        							Log.v(TAG, "Message sent to : " + node.getDisplayName());
        						} else {
        							//전송 실패 로그
        							Log.v(TAG, "MESSAGE ERROR: failed to send Message");
        						}
        					}
        				}
        				
        				// The same UTF-8 JSON bytes are also broadcast for GearHandlerService
        				// under the MSG_RECV_PATH extra key, whether or not the Wearable client is
        				// connected.
        				Intent i = new Intent(GearHandlerService.IntentReqSendTimeInfo);
						i.putExtra(MSG_RECV_PATH, sendData.toString().getBytes(Charset.forName("UTF-8")));
						MDMNotiListener.this.sendBroadcast(i);
                    }
                }).start();		
    		}
    		
    	}
    }
    //widget관련
    
    private WidgetHandler mWidgetHandler;
    private NotiServiceReceiver nlservicereciver;
    private Thread mThreadWidgetUpdate;
    private volatile boolean mIsUpdating;
    /**
     * Period in milliseconds between refresh broadcasts from the update thread.
     */
    private int WIDGET_UPDATE_INTERVAL = 10000;
    
    /**
     * Renders the widget face into a 250 by 250 bitmap: a two-color outer ring, the current time
     * and date, and, when a start time is known, an inner ring of segments showing which interval
     * the session has reached and how long remains. Values arrive only through updateWidgetValue;
     * updateWidget then redraws every placed widget.
     */
    class WidgetHandler {
    	private String TAG = this.getClass().getSimpleName();
    	
    	static final int MSG_UPDATE_TIME = 0;
    	static final long UPDATE_RATE_MS = 500;
    	
    	private long mStartMills;
    	private long mEndMills;
    	private long mExpMills;
    	private boolean mIsDinner;
    	private boolean mIsForceHoli;        
    			
        private Paint mBackgroundPaint;
        
        private Paint mOuterArcPaint;
        private Paint mOuterArcFillPaint;
        
        private Paint mInnerArcEnablePaint;
        private Paint mInnerArcEnableTextPaint;
        private Paint mInnerArcDisablePaint;
        private Paint mInnerArcDisableTextPaint;
        private Paint mInnerArcFillPaint;
        private Paint mInnerArcMarkTextPaint;
        
        private Paint mTextTimePaint;
        private Paint mTextTimeSecPaint;
        private Paint mTextDatePaint;    
        
        /**
         * Minute of the last toggle of mIsOuterArcReversed, kept so the flag flips at most once
         * per minute even if the face is drawn twice during second 0.
         */
        private int mReversedMinute = 0;
        
        static final float TEXT_SIZE_TIME = 40f;
        static final float TEXT_SIZE_TIME_SEC = 25f;
        static final float TEXT_SIZE_TIME_AREA = 25f;
        static final float TEXT_SIZE_DATE = 15f;
        static final float TEXT_SIZE_REMAIN = 25f;
        
        private boolean mIsOuterArcReversed = false;
        
        private SimpleDateFormat mDayFormat;
        /**
         * Fixed drawing area that also sets the bitmap size; every coordinate in canvasDraw and
         * drawInnerTimeArc is offset from it.
         */
        private Rect mBounds = new Rect(0, 0, 250, 250);
        /**
         * Shared with drawInnerTimeArc, which reads this calendar's time as "now" after canvasDraw
         * sets it, so drawInnerTimeArc must run only from canvasDraw.
         */
        private Calendar mCalendar = Calendar.getInstance();
    	
    	/**
    	 * Builds every Paint once so redraws reuse them; the colors here are fixed and do not
    	 * follow the saved color strings.
    	 */
    	@SuppressWarnings("deprecation")
		public WidgetHandler(){    		
    		mCalendar.setTimeZone(TimeZone.getDefault());

            // Month/day followed by the abbreviated weekday, formatted in the default locale.
            mDayFormat = new SimpleDateFormat("MM/dd EEE"); 

            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(Color.DKGRAY);
            mBackgroundPaint.setAntiAlias(true);
            
            // 전체시계
            mOuterArcPaint = new Paint();
            mOuterArcPaint.setColor(Color.parseColor("#FFFF6666"));
            mOuterArcPaint.setStrokeWidth(5.0f);
            mOuterArcPaint.setStyle(Paint.Style.STROKE);
            mOuterArcPaint.setAntiAlias(true);
            mOuterArcPaint.setStrokeCap(Paint.Cap.ROUND);

            mOuterArcFillPaint = new Paint();
            mOuterArcFillPaint.setColor(Color.WHITE);
            mOuterArcFillPaint.setStrokeWidth(5.0f);
            mOuterArcFillPaint.setStyle(Paint.Style.STROKE);
            mOuterArcFillPaint.setAntiAlias(true);
            mOuterArcFillPaint.setStrokeCap(Paint.Cap.ROUND);
            
            //중첩 시계
            mInnerArcEnablePaint = new Paint();
            mInnerArcEnablePaint.setColor(Color.parseColor("#FF00ABFF"));
            mInnerArcEnablePaint.setStrokeWidth(15.0f);
            mInnerArcEnablePaint.setStyle(Paint.Style.STROKE);
            mInnerArcEnablePaint.setAntiAlias(true);
            mInnerArcEnablePaint.setStrokeCap(Paint.Cap.ROUND);

            mInnerArcEnableTextPaint = new Paint();
            mInnerArcEnableTextPaint.setColor(Color.parseColor("#FF00ABFF"));
            mInnerArcEnableTextPaint.setTextSize(TEXT_SIZE_TIME_AREA); 
            mInnerArcEnableTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mInnerArcEnableTextPaint.setAntiAlias(true);
            
            mInnerArcDisablePaint = new Paint();
            mInnerArcDisablePaint.setColor(Color.LTGRAY);
            mInnerArcDisablePaint.setStrokeWidth(15.0f);
            mInnerArcDisablePaint.setStyle(Paint.Style.STROKE);
            mInnerArcDisablePaint.setAntiAlias(true);
            mInnerArcDisablePaint.setStrokeCap(Paint.Cap.ROUND);
            
            mInnerArcDisableTextPaint = new Paint();
            mInnerArcDisableTextPaint.setColor(Color.LTGRAY);
            mInnerArcDisableTextPaint.setTextSize(TEXT_SIZE_TIME_AREA); 
            mInnerArcDisableTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mInnerArcDisableTextPaint.setAntiAlias(true);
            
            //중첩 시계 fill
            mInnerArcFillPaint = new Paint();
            // Drawn at width 13 over a 15-wide segment, leaving a 1-pixel rim on each side, so
            // segments not yet reached appear as outlines.
            mInnerArcFillPaint.setColor(Color.DKGRAY);
            mInnerArcFillPaint.setStrokeWidth(13.0f);
            mInnerArcFillPaint.setStyle(Paint.Style.STROKE);
            mInnerArcFillPaint.setAntiAlias(true);
            mInnerArcFillPaint.setStrokeCap(Paint.Cap.ROUND);   
            
            //중첩 시계 표시
            mInnerArcMarkTextPaint = new Paint();
            mInnerArcMarkTextPaint.setColor(Color.WHITE);
            mInnerArcMarkTextPaint.setTextSize(10); 
            mInnerArcMarkTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mInnerArcMarkTextPaint.setAntiAlias(true);
            
            //시간text
            mTextTimePaint = new Paint();
            mTextTimePaint.setColor(Color.WHITE);
            mTextTimePaint.setTextSize(TEXT_SIZE_TIME); 
            mTextTimePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextTimePaint.setAntiAlias(true);
            mTextTimePaint.setShadowLayer(3f, 0, 0, Color.WHITE); 
            
            //시간 sec text
            mTextTimeSecPaint = new Paint();
            mTextTimeSecPaint.setColor(Color.WHITE);
            mTextTimeSecPaint.setTextSize(TEXT_SIZE_TIME_SEC); 
            mTextTimeSecPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextTimeSecPaint.setAntiAlias(true);
            mTextTimeSecPaint.setShadowLayer(3f, 0, 0, Color.WHITE);  
            
            //date text
            mTextDatePaint = new Paint();
            mTextDatePaint.setColor(Color.WHITE);
            mTextDatePaint.setTextSize(TEXT_SIZE_DATE); 
            mTextDatePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextDatePaint.setAntiAlias(true);
            mTextDatePaint.setShadowLayer(1f, 0, 0, Color.WHITE); 
    	}
    	
    	
        
        /**
         * Looks up every widget id for the WatchWidget provider and redraws each; with no widgets
         * placed, the loop does nothing.
         */
        public void updateWidget(Context context){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName widgetComponent = new ComponentName(context, WatchWidget.class);
	        int[] widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
	
	        int widgetCnt = widgetIds.length;
	        for (int i=0; i < widgetCnt; ++i)
	        	updateAppWidget(context, appWidgetManager, widgetIds[i]);
        }
        
        /**
         * Copies in the session values that canvasDraw uses; saveTimeValues calls it after each
         * save.
         */
        public void updateWidgetValue(long startTimeMill, long endTimeMill, long expTimeMill, boolean isForceHoli, boolean isDinner)
        {
        	mStartMills = startTimeMill;
        	mEndMills = endTimeMill;
        	mExpMills = expTimeMill;
        	mIsDinner = isDinner;
        	mIsForceHoli = isForceHoli;        	
        }
        
        /**
         * Builds a new RemoteViews for one widget, draws a fresh bitmap into it and attaches a tap
         * target that opens MainActivity.
         */
        private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            RemoteViews views;
            views = new RemoteViews(context.getPackageName(), R.layout.watch_widget);
            
            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            // ARGB_8888 at 250 x 250 pixels is 250 000 bytes per bitmap, allocated on every redraw
            // of every widget.
            Bitmap bmp = Bitmap.createBitmap(mBounds.width(), mBounds.height(), conf);
            Canvas cv = new Canvas(bmp);
            
            canvasDraw(cv, context);
            views.setImageViewBitmap(R.id.imgWidgetMain, bmp);
            
            Intent intent = new Intent(context, MainActivity.class);
            // Request code 0 and flags 0 make every widget share the same PendingIntent for
            // MainActivity.
            PendingIntent excIntent = PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.imgWidgetMain, excIntent);
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        
        /**
         * Draws the face in layers: a filled background disc, two outer half-rings, the optional
         * inner ring, then the time and date text on top. It first loads System.currentTimeMillis
         * into mCalendar, which drawInnerTimeArc also reads.
         */
        private void canvasDraw(Canvas canvas, Context ct){        	
        	long now = System.currentTimeMillis();
        	mCalendar.setTimeInMillis(now);
        	int currHour = mCalendar.get(Calendar.HOUR_OF_DAY);
    		int currMin = mCalendar.get(Calendar.MINUTE);
    		int currSec = mCalendar.get(Calendar.SECOND);
    		    		
    		// A 360-degree sweep with useCenter true fills the whole bounds as a disc.
    		canvas.drawArc(new RectF(mBounds), 0, 360, true, mBackgroundPaint);
    		// Android angles start at 3 o'clock and run clockwise, so 92 degrees is just past 6
    		// o'clock. This colored half-ring runs 176 degrees up the left side to 268, and the
    		// white one runs from 272 down the right to 88, leaving 4-degree gaps at the top and
    		// bottom.
    		canvas.drawArc(new RectF(mBounds.left + 5, mBounds.top + 5, 
    				mBounds.right - 5, mBounds.bottom - 5), 92, 176, false, mOuterArcPaint);
    		
    		canvas.drawArc(new RectF(mBounds.left + 5, mBounds.top + 5, 
    				mBounds.right - 5, mBounds.bottom - 5), 272, 176, false, mOuterArcFillPaint);
        	
    		// Flips the flag only when drawn at second 0 of a minute not yet recorded.
    		if(currSec == 0 && currMin != mReversedMinute){
    			mIsOuterArcReversed = !mIsOuterArcReversed;
    			mReversedMinute = currMin;
    		}
		        			
    		String printDateTxt = String.format("%s", mDayFormat.format(mCalendar.getTime()));
    		String printTxt = String.format("%02d:%02d", currHour, currMin);
    			
    		float timeTxtWidth = mTextTimePaint.measureText(printTxt);
    		// width()/2 is integer division (125); subtracting half the text width centers the
    		// text horizontally.
    		float tx = mBounds.width()/2 - timeTxtWidth/2;
    		// ascent() is negative, so subtracting half of it moves the baseline down by half the
    		// text height, then 6 pixels back up, to center the digits vertically.
    		float ty = mBounds.height()/2 - mTextTimePaint.ascent()/2 - 6;
    		
    		float txDate = mBounds.width()/2 - mTextDatePaint.measureText(printDateTxt)/2;
    		float tyDate = mBounds.height()/2 + 40;
    		
    		// A start of 0 means no session, so the inner ring is skipped. Otherwise the time text
    		// moves down 25 pixels and the date 20 to make room for the ring's labels.
    		if(mStartMills > 0){
    			drawInnerTimeArc(canvas,mBounds, mStartMills, mEndMills, mExpMills, mIsDinner, mIsForceHoli, ct);
    			ty += 25;
        		tyDate += 20;
    		}
    		
    		canvas.drawText(printTxt, tx, ty, mTextTimePaint);
    		canvas.drawText(printDateTxt, txDate, tyDate, mTextDatePaint);
        	
        }
        
        /**
         * Draws the inner segment ring. Checkpoints are built from the start time; the segment
         * holding the end time (or now, while running) is partly filled by progress, earlier
         * segments are solid and later ones outlined, and the segment's label and remaining hh:mm
         * are printed. Weekdays use five segments; Saturday, Sunday or a forced holiday use three.
         */
        private void drawInnerTimeArc(Canvas canvas, Rect bounds, long startMil, long endMil, long expMil, boolean isDinner, boolean isForceHoli, Context ct){
        	Calendar startCal = Calendar.getInstance();
			startCal.setTimeInMillis(startMil);
			boolean isActivated = false;
			
			// An end of 0 or less means the session is still open, so the end is measured as
			// mCalendar's time (now, set by canvasDraw) and the enabled paints are chosen.
			if(endMil <= 0){
				endMil = mCalendar.getTimeInMillis();
				isActivated = true;
			}
				
			// Clamps the end so a value before the start cannot produce negative progress.
			endMil = Math.max(startMil, endMil);
			
			// The layout depends on the start day, so a session that runs past midnight keeps its
			// start day's layout.
			int day = startCal.get(Calendar.DAY_OF_WEEK);
			boolean isHoliday = day == Calendar.SUNDAY || 	//일요일 여부
					day == Calendar.SATURDAY;		//토요일 여부
			isHoliday |= isForceHoli;   //강제 주말체크로 강제 주말처리 옵션이면 주말값으로 처리된다.
			
			// 1 800 000 ms is 30 minutes; it lengthens the first interval and so shifts every
			// later checkpoint by the same amount.
			if(isDinner)	//식사시간 30분을 추가로 반영한다.
				expMil += 1800000;
			
			Paint selArcPaint;
			if(isActivated)
				selArcPaint = mInnerArcEnablePaint;
			else
				selArcPaint = mInnerArcDisablePaint;
			
			Paint selTxtPaint;
			if(isActivated)
				selTxtPaint = mInnerArcEnableTextPaint;
			else
				selTxtPaint = mInnerArcDisableTextPaint;
			
			if(isHoliday == false){
				//현재상태를 찾음.
				long[] checkPeriod = new long[6];
				// 5 is one past the last segment and means the end lies after the final
				// checkpoint.
				int containIndex = 5;
				Calendar tempCal = (Calendar)startCal.clone();
				
				// Weekday checkpoints are start, start + exp + 4 h, then +5 h, +2 h, +2 h and +2
				// h. Example: a start of 08:00 with exp 0 and no dinner gives 08:00, 12:00, 17:00,
				// 19:00, 21:00 and 23:00.
				checkPeriod[0] = tempCal.getTimeInMillis();				
				// expMil is cast to int, so exp plus the dinner addition must stay under
				// Integer.MAX_VALUE milliseconds, about 596 hours.
				tempCal.add(Calendar.MILLISECOND, (int)expMil);
				tempCal.add(Calendar.HOUR_OF_DAY, 4);						
				checkPeriod[1] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.HOUR_OF_DAY, 5);
				checkPeriod[2] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.HOUR_OF_DAY, 2);
				checkPeriod[3] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.HOUR_OF_DAY, 2);
				checkPeriod[4] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.HOUR_OF_DAY, 2);
				checkPeriod[5] = tempCal.getTimeInMillis();
				
				// The first interval whose bounds include the end wins, so an end exactly on a
				// checkpoint counts toward the earlier segment. Example: an end of 18:00 with the
				// checkpoints above lies in [17:00, 19:00] and gives index 2.
				for(int i = 0; i < 5; i++){
					if(checkPeriod[i] <= endMil && checkPeriod[i+1] >= endMil){	//종료시간이 해당 구간에 포함되면
						containIndex = i;
						break;
					}
				}
				
				// Segments are 50-degree arcs spaced every 60 degrees from 125, so they sit at
				// 125, 185, 245, 305 and 365 (that is, 5) degrees with 10-degree gaps; finished
				// segments are drawn solid.
				for(int i = 0; i < containIndex; i++)
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
						125 + 60 * i, 50, false, selArcPaint);
				
				// The current and later segments are drawn and then overpainted with the 13-wide
				// fill so they show as outlines; the current segment gets its progress arc on top
				// afterwards.
				for(int i = containIndex; i < 5; i++){
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
						125 + 60 * i, 50, false, selArcPaint);					
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
							125 + 60 * i, 50, false, mInnerArcFillPaint);
				}
				
				// Past the last checkpoint, a state text replaces the countdown, with a second
				// line added once the session has ended.
				if(containIndex == 5){          
					String target = ct.getResources().getString(R.string.state_freework);
		            canvas.drawText(target,
		            		bounds.width()/2f - selTxtPaint.measureText(target)/2f,
		            		bounds.height()/2f - 30,
		            		selTxtPaint);
		            if(isActivated == false){
		            	canvas.drawText(ct.getResources().getString(R.string.state_outter),
		            		bounds.width()/2f - mTextDatePaint.measureText(ct.getResources().getString(R.string.state_outter))/2f,
		            		bounds.height()/2f + 90,
		            		mTextDatePaint);
		            }
				}else{
					String title = "";		
					switch(containIndex){
					case 0:	title = ct.getResources().getString(R.string.to_able); break;
					case 1:	title = ct.getResources().getString(R.string.to_sharp);	break;
					case 2:	title = ct.getResources().getString(R.string.to_A);	break;
					case 3:	title = ct.getResources().getString(R.string.to_B);	break;
					case 4:	title = ct.getResources().getString(R.string.to_C);	break;
					}
					
					// Example: an end of 18:00 in [17:00, 19:00] leaves 1 h remaining, printed as
					// 01:00, with 1 h done out of a 2 h total.
					long remainTime = Math.max(0, checkPeriod[containIndex+1] - endMil);
					long progressTotal = checkPeriod[containIndex+1] - checkPeriod[containIndex];
					long progressCurrent = endMil - checkPeriod[containIndex];
					
					// Prints hours, then minutes of the remaining time; seconds are dropped, so 59
					// s left prints 00:00.
					String progressTitle = String.format("%02d:%02d", remainTime/3600000, (remainTime%3600000)/60000);
					canvas.drawText(title,
		            		bounds.width()/2f - selTxtPaint.measureText(title)/2f,
		            		bounds.height()/2f - 35,
		            		selTxtPaint);
					
					canvas.drawText(progressTitle,
		            		bounds.width()/2f - selTxtPaint.measureText(progressTitle)/2f,
		            		bounds.height()/2f - 10,
		            		selTxtPaint);
					
					if(isActivated == false){
						canvas.drawText(ct.getResources().getString(R.string.state_outter),
								bounds.width()/2f - mTextDatePaint.measureText(ct.getResources().getString(R.string.state_outter))/2f,
								bounds.height()/2f + 90,
								mTextDatePaint);
					}
					
					// The progress sweep is 50 degrees times the fraction done; in the example, 50
					// × 0.5 = 25 degrees starting at 245.
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
						125 + 60 * containIndex, 50 * (float)progressCurrent / progressTotal, false, selArcPaint);
				}
				// Short segment labels placed by hand beside each segment; their pixel offsets
				// assume mBounds stays 250 by 250.
				canvas.drawText(ct.getResources().getString(R.string.short_able), 16, bounds.height()/2f + 15, mInnerArcMarkTextPaint);
				canvas.drawText(ct.getResources().getString(R.string.short_sharp), bounds.width()/2f/2f - 4, bounds.height()/2f/3f + 1, mInnerArcMarkTextPaint);
				canvas.drawText("A", bounds.width()/2f + bounds.width()/2f/3f - 1, bounds.height()/2f/4f+1, mInnerArcMarkTextPaint);
				canvas.drawText("B", bounds.width()-25, bounds.height()/2f-7, mInnerArcMarkTextPaint);
				canvas.drawText("C", bounds.width()- bounds.width()/2f/2f -4, bounds.height()- bounds.height()/2f/3f + 6, mInnerArcMarkTextPaint);
			}else{
				// Weekend checkpoints are start, start + exp + 4 h, then +2 h and +2 h. Example: a
				// start of 10:00 with exp 0 gives 10:00, 14:00, 16:00 and 18:00, and an end at
				// 15:00 lands in index 1.
				long[] checkPeriod = new long[4];
				int containIndex = 3;
				Calendar tempCal = (Calendar)startCal.clone();
				
				checkPeriod[0] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.MILLISECOND, (int)expMil);
				tempCal.add(Calendar.HOUR_OF_DAY, 4);
				
				checkPeriod[1] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.HOUR_OF_DAY, 2);
				checkPeriod[2] = tempCal.getTimeInMillis();				
				tempCal.add(Calendar.HOUR_OF_DAY, 2);
				checkPeriod[3] = tempCal.getTimeInMillis();
				
				for(int i = 0; i < 3; i++){
					if(checkPeriod[i] <= endMil && checkPeriod[i+1] >= endMil){	//종료시간이 해당 구간에 포함되면
						containIndex = i;
						break;
					}
				}
				
				// Three 90-degree segments spaced every 100 degrees from 125, at 125, 225 and 325
				// degrees.
				for(int i = 0; i < containIndex; i++)
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
						125 + 100 * i, 90, false, selArcPaint);
				
				for(int i = containIndex; i < 3; i++){
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
						125 + 100 * i, 90, false, selArcPaint);					
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
							125 + 100 * i, 90, false, mInnerArcFillPaint);
				}          
				
				// 3 is one past the last weekend segment and means the end lies after the final
				// checkpoint.
				if(containIndex == 3){
					String target = ct.getResources().getString(R.string.state_freework);
		            canvas.drawText(target,
		            		bounds.width()/2f - selTxtPaint.measureText(target)/2f,
		            		bounds.height()/2f - 30,
		            		selTxtPaint);
		            if(isActivated == false){
		            	canvas.drawText(ct.getResources().getString(R.string.state_outter),
		            		bounds.width()/2f - mTextDatePaint.measureText(ct.getResources().getString(R.string.state_outter))/2f,
		            		bounds.height()/2f + 90,
		            		mTextDatePaint);
		            }
				}else{
					String title = "";		
					switch(containIndex){
					case 0:	title = ct.getResources().getString(R.string.to_E); break;
					case 1:	title = ct.getResources().getString(R.string.to_S);	break;
					case 2:	title = ct.getResources().getString(R.string.to_F);	break;
					}
					
					long remainTime = Math.max(0, checkPeriod[containIndex+1] - endMil);
					long progressTotal = checkPeriod[containIndex+1] - checkPeriod[containIndex];
					long progressCurrent = endMil - checkPeriod[containIndex];
					
					String progressTitle = String.format("%02d:%02d", remainTime/3600000, (remainTime%3600000)/60000);
					canvas.drawText(title,
		            		bounds.width()/2f - selTxtPaint.measureText(title)/2f,
		            		bounds.height()/2f - 35,
		            		selTxtPaint);
					
					canvas.drawText(progressTitle,
		            		bounds.width()/2f - selTxtPaint.measureText(progressTitle)/2f,
		            		bounds.height()/2f - 10,
		            		selTxtPaint);
					
					if(isActivated == false){
						canvas.drawText(ct.getResources().getString(R.string.state_outter),
								bounds.width()/2f - mTextDatePaint.measureText(ct.getResources().getString(R.string.state_outter))/2f,
								bounds.height()/2f + 90,
								mTextDatePaint);
					}
					
					// Example: 15:00 in [14:00, 16:00] is half done, so the sweep is 45 degrees
					// starting at 225.
					canvas.drawArc(new RectF(bounds.left + 20, bounds.top + 20, bounds.right - 20, bounds.bottom - 20),
						125 + 100 * containIndex, 90 * (float)progressCurrent / progressTotal, false, selArcPaint);
					
				}
				// Hand-placed labels for the three weekend segments, tied to the 250-pixel face
				// like the weekday ones.
				canvas.drawText("E", bounds.width()/2f/4f+6, bounds.height()/2f/2f + 6, mInnerArcMarkTextPaint);
				canvas.drawText("S", bounds.width() - bounds.width()/2f/3f -13, bounds.height()/2f/3f + 12, mInnerArcMarkTextPaint);
				canvas.drawText("F", bounds.width() - bounds.width()/2f/2f -3, bounds.height() - bounds.height()/2f/3f + 6, mInnerArcMarkTextPaint);
			}
        }
        
        /**
         * Splits a 356-degree ring starting at 92 degrees by currentValue / maxValue: the done
         * part sweeps 356 × weight in drawPaint, and the rest is filled in fillPaint after a
         * 4-degree gap. Example: weight 0.5 draws 92 to 270 and fills from 274 for 174 degrees.
         * Either paint may be null to skip its part.
         */
        private void drawOuterTimeArc(Canvas canvas, Rect bounds, float currentValue, float maxValue, Paint fillPaint, Paint drawPaint){
        	float weight = currentValue / maxValue;
        	// The min and max keep the fill start at most 448 and its sweep non-negative; at
        	// weight 1, the start would be 452 and the sweep −4, so they become 448 and 0.
        	if(fillPaint != null)
	        	canvas.drawArc(new RectF(bounds.left + 5, bounds.top + 5, 
	    				bounds.right - 5, bounds.bottom - 5), 
	    				Math.min(92 + 356 * weight + 4,448), 
	    				Math.max(356 * (1 - weight) - 4, 0), false, fillPaint);
        	
        	if(drawPaint != null)
        		canvas.drawArc(new RectF(bounds.left + 5, bounds.top + 5, 
    				bounds.right - 5, bounds.bottom - 5), 92, 356 * weight, false, drawPaint);
        }
       
    }
    
    
    
}
