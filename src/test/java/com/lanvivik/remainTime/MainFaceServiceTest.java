/*
 * Checks the watch face's drawn text after it gets a phone message. Each test creates
 * MainFaceService and WatchDataListenerService, opens an engine on a 320-pixel
 * BitmapSurfaceHolder, and tears them down afterward. frameAfterMessage feeds a JSON day to the
 * listener as a MessageEvent and runs the main looper. drawnTexts then reads every string drawn on
 * the holder's last canvas through Robolectric's ShadowCanvas. The tests cover a weekday, a
 * Saturday, a day with no end time, an unknown path and a changed default time zone.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.wearable.MessageEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCanvas;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainFaceServiceTest {

	private ServiceController<MainFaceService> mFace;
	private ServiceController<WatchDataListenerService> mWearListener;
	private CanvasWatchFaceService.Engine mEngine;
	/**
	 * drawnTexts reads the text history of its mLastCanvas, so only the latest frame counts.
	 */
	private BitmapSurfaceHolder mScreen;

	@Before
	public void startWatch() {
		mFace = Robolectric.buildService(MainFaceService.class).create();
		mWearListener = Robolectric.buildService(WatchDataListenerService.class).create();
		mEngine = (CanvasWatchFaceService.Engine) mFace.get().onCreateEngine();
		mScreen = new BitmapSurfaceHolder(320);
		// The engine must get the holder before any invalidate. Without it there is no surface to
		// draw a frame on. idle runs whatever creating the services posted.
		mEngine.onCreate(mScreen);
		idle();
	}

	@After
	public void stopWatch() {
		// Teardown runs in the reverse order of startWatch, engine first.
		mEngine.onDestroy();
		mWearListener.destroy();
		mFace.destroy();
	}

	/** The phone's message (the JSON of MDMNotiListener.sendToWatch), then the frame it draws. */
	private List<String> frameAfterMessage(String path, long start, long end) throws Exception {
		// The JSON keys are the ones the listener reads. expTime 0 and the two false flags leave
		// only start and end to shape the frame.
		JSONObject json = new JSONObject().put("startTime", start).put("endTime", end).put("expTime", 0)
				.put("isDinner", false).put("isForceHoli", false);
		final byte[] data = json.toString().getBytes(Charset.forName("UTF-8"));
		final String messagePath = path;
		// Clearing the canvas first makes a message that draws nothing give an empty list instead
		// of the previous frame's texts.
		mScreen.mLastCanvas = null;
		mWearListener.get().onMessageReceived(new MessageEvent() {
			@Override public int getRequestId() { return 1; }
			@Override public String getPath() { return messagePath; }
			@Override public byte[] getData() { return data; }
			@Override public String getSourceNodeId() { return "phone"; }
		});
		// The listener's work reaches the face through the main thread, so nothing is drawn until
		// the looper runs.
		idle();
		return drawnTexts();
	}

	private List<String> drawnTexts() {
		List<String> texts = new ArrayList<>();
		// No canvas means no frame was drawn since the reset, which gives an empty list.
		if (mScreen.mLastCanvas == null)
			return texts;
		ShadowCanvas canvas = shadowOf(mScreen.mLastCanvas);
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	@Test
	public void messageFromThePhoneDrawsTheWeekdayFace() throws Exception {
		List<String> texts = frameAfterMessage(MDMNotiListener.MSG_RECV_PATH, at(2026, 12, 14, 9, 0), at(2026, 12, 14, 14, 30));
		assertTrue(texts.toString(), texts.contains("칼퇴까지"));
		assertTrue(texts.toString(), texts.contains("03:30"));
		assertTrue(texts.toString(), texts.contains("[출문 상태]"));
		// The face is expected to show today's date in the default locale and zone, not the
		// message's day.
		assertTrue(texts.toString(), texts.contains(new SimpleDateFormat("MM/dd EEE").format(new Date())));
		// The clock is drawn as two texts near the end of the frame. The third-last must look like
		// 09:41: and the second-last like 07.
		assertTrue(texts.toString(), texts.get(texts.size() - 3).matches("\\d\\d:\\d\\d:") && texts.get(texts.size() - 2).matches("\\d\\d"));

		long now = System.currentTimeMillis();
		// An end of 0 makes the face count from the present moment. The start is 30 s short of an
		// hour ago, so a short delay before the draw cannot move the minute shown.
		texts = frameAfterMessage(MDMNotiListener.MSG_RECV_PATH, now - 3600000L + 30000L, 0);
		assertTrue("counts to the present time: " + texts, texts.contains("퇴근가능까지") && texts.contains("03:00"));
		assertFalse(texts.contains("[출문 상태]"));

		// A message on any other path draws no frame, so drawnTexts returns an empty list.
		assertTrue("another path is not handed on", frameAfterMessage("/other", now, 0).isEmpty());
	}

	@Test
	public void frameFollowsAChangedTimeZone() {
		TimeZone before = TimeZone.getDefault();
		// 19800000 ms is +05:30. Picking +09:00 in that case makes sure the new zone always
		// differs from the old one.
		TimeZone moved = TimeZone.getTimeZone(before.getRawOffset() == 19800000 ? "GMT+09:00" : "GMT+05:30");
		try {
			TimeZone.setDefault(moved);
			// Both formatters are built after setDefault, so they format in the moved zone just as
			// the face should.
			SimpleDateFormat clock = new SimpleDateFormat("HH:mm:");
			SimpleDateFormat date = new SimpleDateFormat("MM/dd EEE");
			String first = clock.format(new Date());
			// invalidate draws one frame straight onto the holder. No message is needed to test
			// the clock.
			mEngine.invalidate();
			List<String> texts = drawnTexts();
			// The minute may roll over between the first format and the draw, so either reading
			// passes.
			assertTrue(texts.toString(), texts.contains(first) || texts.contains(clock.format(new Date())));
			assertTrue(texts.toString(), texts.contains(date.format(new Date())));
		} finally {
			// Restoring the default in finally keeps the moved zone from leaking into other tests
			// in the same JVM.
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void saturdayDrawsTheHolidayMarks() throws Exception {
		// The Saturday of the same week, with the same hours as the weekday test.
		List<String> texts = frameAfterMessage(MDMNotiListener.MSG_RECV_PATH, at(2026, 12, 19, 9, 0), at(2026, 12, 19, 14, 30));
		assertTrue(texts.toString(), texts.contains("S까지"));
		assertTrue(texts.toString(), texts.contains("00:30"));
		assertTrue(texts.toString(), texts.contains("E") && texts.contains("F"));
		assertFalse(texts.toString(), texts.contains("가"));
	}
}
