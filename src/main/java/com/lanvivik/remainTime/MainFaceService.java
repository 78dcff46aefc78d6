/*
 * Draws a watch face showing the current time and date, an outer arc that sweeps through the
 * seconds of each minute, and, once a start moment is known, an inner ring of segments counting
 * toward successive deadlines measured from that start. The start, end and extra-time values
 * arrive as a JSON string in a local broadcast with action "times". The receiver copies them into
 * fields of the service and asks the engine to redraw. Each frame, onDraw in the engine reads
 * those shared fields. A handler message loop redraws every half second while the face is visible
 * and not ambient; otherwise onTimeTick drives redraws.
 */
package com.lanvivik.remainTime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MainFaceService extends CanvasWatchFaceService {
    final static String TAG = MainFaceService.class.getName();

    /**
     * Start moment in epoch milliseconds; while it is zero or below, onDraw skips the inner ring
     * entirely.
     */
    private long mStartMills;
    /**
     * End moment in epoch milliseconds; zero or below means no end yet, and drawInnerTimeArc then
     * uses the frame's current time and the enabled paints.
     */
    private long mEndMills;
    /**
     * Extra milliseconds added after the start before the first boundary; isDinner adds another 30
     * minutes on top of it.
     */
    private long mExpMills;
    private boolean mIsDinner;
    /**
     * When true, the holiday layout of three segments is drawn even on a weekday.
     */
    private boolean mIsForceHoli;
    private Engine mEngine;

    /**
     * Runs on the main thread, like the engine's drawing, so the fields it writes are read by the
     * next onDraw without extra locking.
     */
    private BroadcastReceiver mDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "@@@@@ Received");
            // The extra must hold a JSON object with keys startTime, endTime, expTime, isDinner
            // and isForceHoli; a missing key throws at that getter, so fields assigned before it
            // keep their new values and later ones keep the old.
            String recvData = intent.getStringExtra("timeValues");
            JSONObject recvJson;
            try {
                recvJson = new JSONObject(recvData);
                mStartMills = recvJson.getLong("startTime");
                mEndMills = recvJson.getLong("endTime");
                mExpMills = recvJson.getLong("expTime");
                mIsDinner = recvJson.getBoolean("isDinner");
                mIsForceHoli = recvJson.getBoolean("isForceHoli");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG, Long.toString(mStartMills));
            Log.i(TAG, Long.toString(mEndMills));
            Log.i(TAG, Long.toString(mExpMills));
            // mEngine is null until onCreateEngine runs; invalidate makes the face redraw at once
            // with the new values instead of waiting for the next tick.
            if (mEngine != null) {
                mEngine.invalidate();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // for receiving time values
        IntentFilter messageFilter = new IntentFilter("times");
        // LocalBroadcastManager delivers only broadcasts sent inside this app process; the same
        // receiver instance is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDataReceiver, messageFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDataReceiver);
    }

    @Override
    public Engine onCreateEngine() {
        // Kept so the broadcast receiver can invalidate the engine that is actually drawing.
        mEngine = new Engine();
        return  mEngine;
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        private String TAG = this.getClass().getSimpleName();

        /**
         * The only message type the update handler reacts to.
         */
        static final int MSG_UPDATE_TIME = 0;
        static final float TEXT_SIZE_TIME = 55;
        static final float TEXT_SIZE_TIME_AREA = 25;

        static final float TEXT_SIZE_TIME_SEC = 25;
        static final float TEXT_SIZE_DATE = 15;


        /**
         * Flips once per minute so the elapsed and remaining parts of the outer arc swap paints,
         * making the arc alternate colors minute by minute.
         */
        private boolean mIsOuterArcReversed = false;
        /**
         * Minute in which the last flip happened; with 500 ms redraws, second 0 is drawn about
         * twice, and this stops the second frame from flipping back.
         */
        private int mReversedMinute = 0;
        private SimpleDateFormat mDayFormat;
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
        private Calendar mCalendar;

        /**
         * Update rate in milliseconds for interactive mode. Half a second
         * because the watch face needs to update seconds in interactive mode.
         */
        static final long UPDATE_RATE_MS = 500;

        /**
         * The half-second loop reschedules itself only while this holds; in ambient mode or when
         * hidden, redraws come from onTimeTick or broadcasts instead.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // One calendar is reused for every frame; onDraw sets its zone and time before reading
            // fields.
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeZone(TimeZone.getDefault());
            // Uses the default locale, so the weekday abbreviation follows the device language,
            // e.g. "03/14 Fri" in English.
            mDayFormat = new SimpleDateFormat("MM/dd EEE");
            mBackgroundPaint = new Paint();
            mBackgroundPaint.setColor(Color.DKGRAY);
            mBackgroundPaint.setAntiAlias(true);

            // countdown watch mode
            // outer time arc on whole screen
            mOuterArcPaint = new Paint();
            // The outer arc paints share a 5 px round-capped stroke so elapsed and remaining parts
            // line up as one ring.
            mOuterArcPaint.setColor(Color.parseColor("#FFFF6666"));
            mOuterArcPaint.setStrokeWidth(5f);
            mOuterArcPaint.setStyle(Paint.Style.STROKE);
            mOuterArcPaint.setAntiAlias(true);
            mOuterArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mOuterArcFillPaint = new Paint();
            mOuterArcFillPaint.setColor(Color.WHITE);
            mOuterArcFillPaint.setStrokeWidth(5f);
            mOuterArcFillPaint.setStyle(Paint.Style.STROKE);
            mOuterArcFillPaint.setAntiAlias(true);
            mOuterArcFillPaint.setStrokeCap(Paint.Cap.ROUND);
            // Inner time arc for the work period marks
            mInnerArcEnablePaint = new Paint();
            mInnerArcEnablePaint.setColor(Color.parseColor("#FF00ABFF"));
            mInnerArcEnablePaint.setStrokeWidth(15f);
            mInnerArcEnablePaint.setStyle(Paint.Style.STROKE);
            mInnerArcEnablePaint.setAntiAlias(true);
            mInnerArcEnablePaint.setStrokeCap(Paint.Cap.ROUND);
            mInnerArcEnableTextPaint = new Paint();
            mInnerArcEnableTextPaint.setColor(Color.parseColor("#FF00ABFF"));
            mInnerArcEnableTextPaint.setTextSize(TEXT_SIZE_DATE);
            mInnerArcEnableTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mInnerArcEnableTextPaint.setAntiAlias(true);
            mInnerArcDisablePaint = new Paint();
            mInnerArcDisablePaint.setColor(Color.LTGRAY);
            mInnerArcDisablePaint.setStrokeWidth(15f);
            mInnerArcDisablePaint.setStyle(Paint.Style.STROKE);
            mInnerArcDisablePaint.setAntiAlias(true);
            mInnerArcDisablePaint.setStrokeCap(Paint.Cap.ROUND);
            mInnerArcDisableTextPaint = new Paint();
            mInnerArcDisableTextPaint.setColor(Color.LTGRAY);
            mInnerArcDisableTextPaint.setTextSize(TEXT_SIZE_DATE);
            mInnerArcDisableTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mInnerArcDisableTextPaint.setAntiAlias(true);

            // Stroke 13 px, against 15 px for the segment paints, so drawing it over a segment
            // leaves a 1 px colored rim on each side: segments not yet reached show as outlines.
            mInnerArcFillPaint = new Paint();
            mInnerArcFillPaint.setColor(Color.DKGRAY);
            mInnerArcFillPaint.setStrokeWidth(13f);
            mInnerArcFillPaint.setStyle(Paint.Style.STROKE);
            mInnerArcFillPaint.setAntiAlias(true);
            mInnerArcFillPaint.setStrokeCap(Paint.Cap.ROUND);
            mInnerArcMarkTextPaint = new Paint();
            mInnerArcMarkTextPaint.setColor(Color.WHITE);
            mInnerArcMarkTextPaint.setTextSize(10);
            mInnerArcMarkTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            mInnerArcMarkTextPaint.setAntiAlias(true);

            mTextTimePaint = new Paint();
            mTextTimePaint.setColor(Color.WHITE);
            mTextTimePaint.setTextSize(TEXT_SIZE_TIME);
            mTextTimePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextTimePaint.setAntiAlias(true);
            mTextTimePaint.setShadowLayer(3, 0, 0, Color.WHITE);
            mTextTimeSecPaint = new Paint();
            mTextTimeSecPaint.setColor(Color.WHITE);
            mTextTimeSecPaint.setTextSize(TEXT_SIZE_TIME_SEC);
            mTextTimeSecPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextTimeSecPaint.setAntiAlias(true);
            mTextTimeSecPaint.setShadowLayer(3, 0, 0, Color.WHITE);
            mTextDatePaint = new Paint();
            mTextDatePaint.setColor(Color.WHITE);
            mTextDatePaint.setTextSize(TEXT_SIZE_DATE);
            mTextDatePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            mTextDatePaint.setAntiAlias(true);
            mTextDatePaint.setShadowLayer(1, 0, 0, Color.WHITE);

            // Starts the update loop; the handler invalidates once and reschedules only when
            // shouldTimerBeRunning holds.
            mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);

            Log.v(TAG, "Started");
        }

        @Override
        public void onDestroy() {
            // Drops any pending delayed message so the handler does not invalidate an engine being
            // torn down.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Redraws on the system's minute tick, which is what keeps the face current in ambient
            // mode, where the half-second loop stops.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Leaving ambient restarts the half-second loop; entering it, the message causes one
            // redraw and then the loop stops.
            mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);

            Log.v(TAG, "Started" + " - ambient");
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            long nowMills = System.currentTimeMillis();
            // The device's time zone can change while the face runs, so each frame takes it anew.
            mCalendar.setTimeZone(TimeZone.getDefault());
            mDayFormat.setTimeZone(mCalendar.getTimeZone());
            mCalendar.setTimeInMillis(nowMills);

            int currHour = mCalendar.get(Calendar.HOUR_OF_DAY);
            int currMin = mCalendar.get(Calendar.MINUTE);
            int currSec = mCalendar.get(Calendar.SECOND);
            // Milliseconds into the current minute, 0 to 59999; e.g. 12 s and 345 ms gives 12345,
            // which drives the outer arc's sweep.
            int currSecMill = mCalendar.get(Calendar.MILLISECOND) + (currSec * 1000);

            canvas.drawRect(bounds, mBackgroundPaint);

            // The flip happens only on a frame drawn during second 0 of a new minute; a minute
            // with no frame in its second 0 does not flip.
            if (currSec == 0 && currMin != mReversedMinute) {
                mIsOuterArcReversed = !mIsOuterArcReversed;
                mReversedMinute = currMin;
            }

            // Same call with the two paints exchanged: the first paint argument draws the
            // remaining part, the second the elapsed part.
            if (mIsOuterArcReversed) {
                drawOuterTimeArc(canvas, bounds, currSecMill, 60000.0f, mOuterArcFillPaint, mOuterArcPaint);
            } else {
                drawOuterTimeArc(canvas, bounds, currSecMill, 60000.0f, mOuterArcPaint, mOuterArcFillPaint);
            }

            // The inner ring appears only after a positive start time has been received.
            if (mStartMills > 0) {
                drawInnerTimeArc(canvas, bounds, mStartMills, mEndMills, mExpMills, mIsDinner, mIsForceHoli);
            }

            String printDateTxt = String.format("%s", mDayFormat.format(mCalendar.getTime()));
            String printTxt = String.format("%02d:%02d:", currHour, currMin);
            String printSecTxt = String.format("%02d", currSec);

            // The date is centered horizontally and its baseline sits 40 px below the screen's
            // middle.
            float txDate = bounds.width() / 2 - mTextDatePaint.measureText(printDateTxt) / 2;
            float tyDate = bounds.height() / 2 + 40;
            float timeTxtWidth = mTextTimePaint.measureText(printTxt);
            float secTxtWidth = mTextTimeSecPaint.measureText(printSecTxt);
            // Hours-minutes and seconds are centered as one run: tx is placed for their combined
            // width, and the seconds start right after the first string's width.
            float tx = bounds.width() / 2 - (timeTxtWidth + secTxtWidth) / 2;
            // ascent() is negative, so subtracting half of it moves the baseline down by about
            // half the text height, roughly centering the digits vertically; the extra 6 px lifts
            // them slightly.
            float ty = bounds.height() / 2 - mTextTimePaint.ascent() / 2 - 6;

            canvas.drawText(printTxt, tx, ty, mTextTimePaint);
            canvas.drawText(printSecTxt, tx + timeTxtWidth, ty, mTextTimeSecPaint);
            canvas.drawText(printDateTxt, txDate, tyDate, mTextDatePaint);
        }

        /**
         * Both arcs run on a 290-degree track starting at 125 degrees (Android angles go clockwise
         * from 3 o'clock), leaving a 70-degree gap at the bottom; weight is the elapsed fraction.
         * E.g. 15000 of 60000 gives weight 0.25: drawPaint sweeps 72.5 degrees from 125, and
         * fillPaint starts at 200.5 and sweeps 214.5, ending at 415.
         */
        private void drawOuterTimeArc(Canvas canvas, Rect bounds, float currentValue, float maxValue, Paint fillPaint, Paint drawPaint) {
            float weight = currentValue / maxValue;
            if (fillPaint != null) {
                // The 3-degree offset keeps a small gap between the two parts; min and max clamp
                // the remainder at the minute's end, where weight 1 gives start 415 and sweep 0.
                canvas.drawArc(
                        bounds.left + 10,
                        bounds.top + 10,
                        bounds.right - 10,
                        bounds.bottom - 10,
                        Math.min(125f + (290f * weight) + 3, 415f),
                        Math.max((290f * (1f - weight)) - 3, 0f),
                        false,
                        fillPaint);
            }
            if (drawPaint != null) {
                canvas.drawArc(
                        bounds.left + 10,
                        bounds.top + 10,
                        bounds.right - 10,
                        bounds.bottom - 10,
                        125f,
                        290f * weight,
                        false,
                        drawPaint);
            }
        }

        /**
         * Splits the span after start into consecutive intervals, finds the one holding end, and
         * draws earlier segments solid, later ones as outlines and the current one partly filled,
         * with a label and an hours:minutes countdown to its upper boundary.
         */
        private void drawInnerTimeArc(Canvas canvas, Rect bounds, long start, long end, long exp, boolean isDinner, boolean isForceHoli) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(start);
            boolean isActivated = false;
            // A missing end means the period is still running: now is used as the end, and the
            // enabled paints are chosen. A recorded end uses the disabled paints and adds the
            // bracketed label lower on the face.
            if (end <= 0) {
                end = mCalendar.getTimeInMillis();
                isActivated = true;
            }
            // Clamping keeps end from lying before the first boundary, so interval 0 holds any end
            // up to checkPeriod[1].
            end = Math.max(start, end);

            // The weekday is taken from start in the default time zone; Saturday or Sunday, or the
            // force flag, selects the three-segment layout.
            int day = startCal.get(Calendar.DAY_OF_WEEK);
            boolean isHoliday = (day == Calendar.SUNDAY || day == Calendar.SATURDAY);
            isHoliday |= isForceHoli;

            if (isDinner) {
                // 1800 * 1000 ms is 30 minutes.
                exp += 1800 * 1000;
            }
            Paint selArcPaint = (isActivated) ? mInnerArcEnablePaint : mInnerArcDisablePaint;
            Paint selTxtPaint = (isActivated) ? mInnerArcEnableTextPaint : mInnerArcDisableTextPaint;
            if (!isHoliday) {
                // The boundaries are the start, then start plus exp plus 4 hours, then 5, 2, 2 and
                // 2 more hours. E.g. start 09:00 with exp one hour gives 09:00, 14:00, 19:00,
                // 21:00, 23:00 and 01:00 the next day.
                long[] checkPeriod = new long[6];
                Calendar tempCal = (Calendar) startCal.clone();
                checkPeriod[0] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.MILLISECOND, (int) exp);  // plus extra time
                tempCal.add(Calendar.HOUR_OF_DAY, 4);      // start time + 4 hours
                checkPeriod[1] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.HOUR_OF_DAY, 5);      // start time + 9 hours
                checkPeriod[2] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.HOUR_OF_DAY, 2);      // start time + 11 hours
                checkPeriod[3] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.HOUR_OF_DAY, 2);      // start time + 13 hours
                checkPeriod[4] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.HOUR_OF_DAY, 2);      // start time + 15 hours
                checkPeriod[5] = tempCal.getTimeInMillis();

                int containIndex = 5;
                for (int i = 0; i < 5; i++) {
                    // An interval i holds end when checkPeriod[i] <= end <= checkPeriod[i+1].
                    // containIndex stays 5 when no interval holds end, for example once end has
                    // passed the last boundary.
                    if (checkPeriod[i] <= end && checkPeriod[i + 1] >= end) {
                        // Both ends are inclusive and the loop stops at the first match, so an end
                        // lying exactly on a shared boundary belongs to the lower interval.
                        containIndex = i;
                        break;
                    }
                }
                // Five segments of 51.6 degrees on a 59.6-degree pitch leave 8-degree gaps; the
                // last ends at 125 + 4 * 59.6 + 51.6 = 415, matching the outer arc's span.
                for (int j = 0; j < containIndex; j++) {
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (59.6f * j),
                            51.6f,
                            false,
                            selArcPaint);
                }
                // Each segment not yet passed is drawn in the segment color and then overdrawn
                // with the narrower fill stroke, leaving only its outline; the current one is
                // later partly refilled at the end of the else branch.
                for (int j = containIndex; j < 5; j++) {
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (59.6f * j),
                            51.6f,
                            false,
                            selArcPaint);
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (59.6f * j),
                            51.6f,
                            false,
                            mInnerArcFillPaint);
                }


                // Every segment was drawn solid above, so only the label is shown, with no
                // countdown.
                if (containIndex == 5) {
                    String target = "무료봉사중";
                    canvas.drawText(target, bounds.width() / 2f - selTxtPaint.measureText(target) / 2f, bounds.height() / 2f - 80, selTxtPaint);
                    if (!isActivated) {
                        // Drawn 110 px below center, only when a recorded end exists.
                        canvas.drawText("[출문 상태]", bounds.width() / 2f - selTxtPaint.measureText("[출문 상태]") / 2f, bounds.height() / 2f + 110, selTxtPaint);
                    }
                } else {
                    String target = "";
                    // One label per interval index; index 5 never reaches this switch.
                    switch (containIndex) {
                        case 0:
                            target = "퇴근가능까지";
                            break;
                        case 1:
                            target = "칼퇴까지";
                            break;
                        case 2:
                            target = "A까지";
                            break;
                        case 3:
                            target = "B까지";
                            break;
                        case 4:
                            target = "C까지";
                            break;
                    }

                    // diff is the time left to the interval's upper boundary, clamped at zero; all
                    // is the interval length and prog the time since its lower boundary.
                    long diff = Math.max(0, checkPeriod[containIndex + 1] - end);
                    long all = checkPeriod[containIndex + 1] - checkPeriod[containIndex];
                    long prog = (end - checkPeriod[containIndex]);

                    // Truncates to whole minutes: e.g. diff 5,430,000 ms gives 1 hour with
                    // 1,830,000 ms left, which is 30 minutes, so "01:30".
                    String progTarget = String.format("%02d:%02d", diff / (3600 * 1000), (diff % (3600 * 1000)) / (60 * 1000));
                    canvas.drawText(target, bounds.width() / 2f - selTxtPaint.measureText(target) / 2f, bounds.height() / 2f - 80, selTxtPaint);
                    canvas.drawText(progTarget, bounds.width() / 2f - selTxtPaint.measureText(progTarget) / 2f, bounds.height() / 2f - 65, selTxtPaint);

                    if (!isActivated) {
                        canvas.drawText("[출문 상태]", bounds.width() / 2f - selTxtPaint.measureText("[출문 상태]") / 2f, bounds.height() / 2f + 110, selTxtPaint);
                    }

                    // The solid part of the current segment grows with prog/all. E.g. interval
                    // 14:00 to 19:00 with end 16:30 gives 2.5 of 5 hours, a 25.8-degree sweep.
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (59.6f * containIndex),
                            (float) prog / all * 51.6f,
                            false,
                            selArcPaint);
                }
                // One mark per segment start, placed from bounds.width() and bounds.height() with
                // fixed pixel offsets; changing the segment angles means moving these by hand.
                canvas.drawText("가", 20, bounds.height() / 2f + 15, mInnerArcMarkTextPaint);
                canvas.drawText("칼", bounds.width() / 2f / 2f - 3, bounds.height() / 2f / 3f, mInnerArcMarkTextPaint);
                canvas.drawText("A", bounds.width() / 2f + bounds.width() / 2f / 3f, bounds.height() / 2f / 4f + 1, mInnerArcMarkTextPaint);
                canvas.drawText("B", bounds.width() - 29, bounds.height() / 2f - 9, mInnerArcMarkTextPaint);
                canvas.drawText("C", bounds.width() - bounds.width() / 2f / 2f - 4, bounds.height() - bounds.height() / 2f / 3f + 6, mInnerArcMarkTextPaint);
            } else {
                // holiday
                long[] checkPeriod = new long[4];
                // The holiday boundaries are the start, then start plus exp plus 4 hours, then 2
                // and 2 more hours, giving three intervals.
                Calendar tempCal = (Calendar) startCal.clone();
                checkPeriod[0] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.MILLISECOND, (int) exp);  // plus extra time
                tempCal.add(Calendar.HOUR_OF_DAY, 4);      // start time + 4 hours
                checkPeriod[1] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.HOUR_OF_DAY, 2);      // start time + 6 hours
                checkPeriod[2] = tempCal.getTimeInMillis();
                tempCal.add(Calendar.HOUR_OF_DAY, 2);      // start time + 8 hours
                checkPeriod[3] = tempCal.getTimeInMillis();

                // Stays 3 when no interval holds end; the same inclusive, first-match rule as the
                // weekday layout applies.
                int containIndex = 3;
                for (int i = 0; i < 3; i++) {
                    if (checkPeriod[i] <= end && checkPeriod[i + 1] >= end) {
                        containIndex = i;
                        break;
                    }
                }
                // Three segments of 91.333 degrees on a 99.333-degree pitch keep the 8-degree
                // gaps; the last ends at 125 + 2 * 99.333 + 91.333 = 415.
                for (int j = 0; j < containIndex; j++) {
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (99.333333f * j),
                            91.333333f,
                            false,
                            selArcPaint);
                }
                // Not-yet-passed segments become outlines by overdrawing with the narrower fill
                // stroke, as in the weekday layout.
                for (int j = containIndex; j < 3; j++) {
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (99.333333f * j),
                            91.333333f,
                            false,
                            selArcPaint);
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (99.333333f * j),
                            91.333333f,
                            false,
                            mInnerArcFillPaint);
                }

                // All three segments were drawn solid, so only the label appears, plus the
                // bracketed label when an end is recorded.
                if (containIndex == 3) {
                    String target = "무료봉사중";
                    canvas.drawText(target, bounds.width() / 2f - selTxtPaint.measureText(target) / 2f, bounds.height() / 2f - 80, selTxtPaint);
                    if (!isActivated) {
                        canvas.drawText("[출문 상태]", bounds.width() / 2f - selTxtPaint.measureText("[출문 상태]") / 2f, bounds.height() / 2f + 110, selTxtPaint);
                    }
                } else {
                    String target = "";
                    switch (containIndex) {
                        case 0:
                            target = "E까지";
                            break;
                        case 1:
                            target = "S까지";
                            break;
                        case 2:
                            target = "F까지";
                            break;
                    }

                    // Same countdown as the weekday layout: remaining time clamped at zero,
                    // truncated to hours and minutes.
                    long diff = Math.max(0, checkPeriod[containIndex + 1] - end);
                    long all = checkPeriod[containIndex + 1] - checkPeriod[containIndex];
                    long prog = (end - checkPeriod[containIndex]);

                    String progTarget = String.format("%02d:%02d", diff / (3600 * 1000), (diff % (3600 * 1000)) / (60 * 1000));
                    canvas.drawText(target, bounds.width() / 2f - selTxtPaint.measureText(target) / 2f, bounds.height() / 2f - 80, selTxtPaint);
                    canvas.drawText(progTarget, bounds.width() / 2f - selTxtPaint.measureText(progTarget) / 2f, bounds.height() / 2f - 65, selTxtPaint);

                    if (!isActivated) {
                        canvas.drawText("[출문 상태]", bounds.width() / 2f - selTxtPaint.measureText("[출문 상태]") / 2f, bounds.height() / 2f + 110, selTxtPaint);
                    }

                    // The partial sweep scales prog/all over 91.333 degrees; e.g. halfway through
                    // a 2-hour interval gives about 45.7 degrees.
                    canvas.drawArc(
                            bounds.left + 25,
                            bounds.top + 25,
                            bounds.right - 25,
                            bounds.bottom - 25,
                            125f + (99.333333f * containIndex),
                            (float) prog / all * 91.333333f,
                            false,
                            selArcPaint);
                }
                // Marks at the starts of the three holiday segments, positioned from the bounds
                // size with fixed pixel offsets.
                canvas.drawText("E", bounds.height() / 2f / 4f + 7, bounds.height() / 2f / 2f + 6, mInnerArcMarkTextPaint);
                canvas.drawText("S", bounds.width() - bounds.width() / 2f / 3f - 17, bounds.height() / 2f / 3f + 13, mInnerArcMarkTextPaint);
                canvas.drawText("F", bounds.width() - bounds.width() / 2f / 2f - 3, bounds.height() - bounds.height() / 2f / 3f + 6, mInnerArcMarkTextPaint);
            }
        }

        // default 1 hour or half hour
        private long getDefaultExpMills(long regularMills) {
            // Returns one hour for 8 hours or more, 30 minutes for at least 4.5 hours, else zero.
            // E.g. 6 hours (21,600,000 ms) gives 1,800,000, and 4 hours gives 0; the 4.5
            // comparison is done in double.
            long retVal = 0;
            if (regularMills >= (8 * 60 * 60 * 1000)) {
                retVal += (60 * 60 * 1000);
            } else if (regularMills >= (4.5 * 60 * 60 * 1000)) {
                retVal += (30 * 60 * 1000);
            }
            return retVal;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Becoming visible restarts the half-second loop; becoming hidden, the message causes
            // one redraw and the loop then ends because shouldTimerBeRunning is false.
            mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);

            Log.v(TAG, "Started" + " - ambient");
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        // Each message redraws once; the loop continues only by rescheduling
                        // below, so it stops by itself in ambient mode or when hidden.
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns the next redraw to the next multiple of 500 ms of wall time:
                            // if timeMs ends in 1230 ms, 1230 % 500 is 230, so the delay is 270 ms
                            // and the redraw lands at 1500.
                            long delayMs = UPDATE_RATE_MS - (timeMs % UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };
    }
}
