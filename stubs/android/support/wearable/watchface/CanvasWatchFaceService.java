/*
 * Stand-in for the Wear support library's CanvasWatchFaceService, which no registry serves: a
 * WallpaperService whose engine draws a frame through onDraw onto its surface on invalidate().
 * The watch (the host) calls the other callbacks. Only the members MainFaceService uses.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WallpaperService {

	public class Engine extends WallpaperService.Engine {

		private SurfaceHolder mHolder;
		private boolean mInAmbientMode;

		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);
			mHolder = holder;
		}

		public void onPropertiesChanged(Bundle properties) {
		}

		public void onTimeTick() {
		}

		public void onAmbientModeChanged(boolean inAmbientMode) {
			mInAmbientMode = inAmbientMode;
		}

		public boolean isInAmbientMode() {
			return mInAmbientMode;
		}

		public void onDraw(Canvas canvas, Rect bounds) {
		}

		public void invalidate() {
			Canvas canvas = (mHolder == null) ? null : mHolder.lockCanvas();
			if (canvas == null)
				return;
			try {
				onDraw(canvas, mHolder.getSurfaceFrame());
			} finally {
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
