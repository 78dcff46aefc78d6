/*
 * Runs the whole app in one Robolectric test with native graphics, so the bitmaps hold real
 * pixels. It starts the phone-side listener, GearHandlerService, a home-screen widget,
 * MainActivity and the watch face with its data listener. It then lets the main looper run for
 * about three seconds. Afterward it prints the main screen's text fields and writes PNGs of the
 * screen, the widget image and one watch frame into target/. Everything it started is destroyed at
 * the end, in the reverse order of creation.
 */
package com.lanvivik.remainTime;

import static com.lanvivik.remainTime.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android would (README: the start command), lets it run a few seconds, prints
 * the main screen and writes PNGs of the screen, the widget and a watch-face frame under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Writes into target/, which must already exist or the FileOutputStream throws. PNG is
	 * lossless, so the quality 100 has no effect.
	 */
	private static void save(Bitmap bitmap, String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream("target/" + name)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/" + name);
	}

	/**
	 * The id must name a TextView in the activity's layout, or the cast or getText call fails.
	 */
	private static String shown(MainActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		// Access is granted before the listener is created so it starts as if the user had already
		// allowed it.
		grantListenerAccess();
		ServiceController<MDMNotiListener> listener = Robolectric.buildService(MDMNotiListener.class).create();
		ServiceController<GearHandlerService> gear = Robolectric.buildService(GearHandlerService.class).create();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
		// The widget exists before MainActivity starts, so updates sent during start-up can reach
		// it.
		int widgetId = widgets.createWidget(WatchWidget.class, R.layout.watch_widget);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

		ServiceController<MainFaceService> face = Robolectric.buildService(MainFaceService.class).create();
		ServiceController<WatchDataListenerService> wear = Robolectric.buildService(WatchDataListenerService.class).create();
		CanvasWatchFaceService.Engine engine = (CanvasWatchFaceService.Engine) face.get().onCreateEngine();
		BitmapSurfaceHolder watchScreen = new BitmapSurfaceHolder(320);
		engine.onCreate(watchScreen);

		// Thirty rounds of 100 ms give code running on other threads about three seconds. Each
		// idle then delivers what they posted or broadcast to the main thread.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			idle();
		}

		MainActivity screen = main.get();
		System.out.println("current  " + shown(screen, R.id.txvCurrentTime));
		System.out.println("start    " + shown(screen, R.id.txvStartTime));
		System.out.println("end      " + shown(screen, R.id.txvEndTime));
		System.out.println("break+   " + shown(screen, R.id.txvExpTime));
		System.out.println("total    " + shown(screen, R.id.txvDispTotal));
		System.out.println("break    " + shown(screen, R.id.txvDispExp));
		System.out.println("work     " + shown(screen, R.id.txvDispWork));
		System.out.println("bar      " + shown(screen, R.id.txvCurrentBar));

		View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. setup() has already laid it out, so
		// both sizes are nonzero.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		save(shot, "main_screen.png");
		// imgWidgetMain holds the widget's picture as a BitmapDrawable, so its bitmap can be saved
		// directly.
		ImageView widget = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.imgWidgetMain);
		save(((BitmapDrawable) widget.getDrawable()).getBitmap(), "widget.png");
		// invalidate draws a fresh frame onto the holder's bitmap just before it is saved.
		engine.invalidate();
		save(watchScreen.mBitmap, "watch_face.png");

		engine.onDestroy();
		wear.destroy();
		face.destroy();
		main.destroy();
		gear.destroy();
		listener.destroy();
	}
}
