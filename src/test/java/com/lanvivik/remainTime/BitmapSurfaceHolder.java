/*
 * Lets a test render into a square bitmap in place of a screen. Frames are drawn through
 * lockCanvas, and unlockCanvasAndPost has nothing left to do.
 */
package com.lanvivik.remainTime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** The watch's screen: a square bitmap that each locked canvas draws on. */
class BitmapSurfaceHolder implements SurfaceHolder {

	final Bitmap mBitmap;
	/**
	 * The canvas from the latest lockCanvas, kept for the test to inspect. It is null before the
	 * first lock.
	 */
	Canvas mLastCanvas;

	BitmapSurfaceHolder(int size) {
		mBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Canvas lockCanvas() {
		// A new Canvas over the same bitmap on each call, so pixels drawn in one frame remain in
		// the next.
		mLastCanvas = new Canvas(mBitmap);
		return mLastCanvas;
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {}

	@Override
	public Rect getSurfaceFrame() {
		// The frame is the bitmap's size, for example 320 by 320 for new BitmapSurfaceHolder(320).
		return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
	}

	@Override
	public void addCallback(Callback callback) {}

	@Override
	public void removeCallback(Callback callback) {}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {}

	@Override
	public void setFixedSize(int width, int height) {}

	@Override
	public void setSizeFromLayout() {}

	@Override
	public void setFormat(int format) {}

	@Override
	public void setKeepScreenOn(boolean screenOn) {}

	@Override
	public Surface getSurface() {
		// No Surface exists, so callers get null.
		return null;
	}
}
