/*
 * Holds one opaque colour in mColor. The constructor seeds it, onCreate copies it onto three seek
 * bars and a preview, each bar change rebuilds it, and the OK button reads it. The listener is
 * read only when OK is clicked, so setSelectedListener works before or after the dialog is shown.
 */
package com.lanvivik.remainTime;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with red, green and blue sliders, starting from the given colour. OK
 * hands the colour to the listener.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}

	/**
	 * Always has alpha 0xFF, because the constructor forces it and Color.rgb builds opaque values.
	 */
	private int mColor;
	private OnColorSelectedListener mSelectedListener;
	private SeekBar mSeekRed, mSeekGreen, mSeekBlue;
	private View mPreview;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		// Forces the alpha byte, so 0x00123456 becomes 0xFF123456.
		mColor = initialColor | 0xFF000000;
	}

	public void setSelectedListener(OnColorSelectedListener listener) {
		mSelectedListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_color_picker);

		mPreview = findViewById(R.id.viewColorPreview);
		mSeekRed = (SeekBar) findViewById(R.id.sbColorRed);
		mSeekGreen = (SeekBar) findViewById(R.id.sbColorGreen);
		mSeekBlue = (SeekBar) findViewById(R.id.sbColorBlue);
		// The bars are set before their listener is attached, so these calls leave mColor as it
		// is.
		mSeekRed.setProgress(Color.red(mColor));
		mSeekGreen.setProgress(Color.green(mColor));
		mSeekBlue.setProgress(Color.blue(mColor));
		mPreview.setBackgroundColor(mColor);

		SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// All three bars are read, not only the one that moved, so the other channels are
				// kept. Bars at 0x12, 0x34 and 0x56 give 0xFF123456.
				mColor = Color.rgb(mSeekRed.getProgress(), mSeekGreen.getProgress(), mSeekBlue.getProgress());
				mPreview.setBackgroundColor(mColor);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		};
		mSeekRed.setOnSeekBarChangeListener(changeListener);
		mSeekGreen.setOnSeekBarChangeListener(changeListener);
		mSeekBlue.setOnSeekBarChangeListener(changeListener);

		findViewById(R.id.btnColorOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener set, the dialog is not dismissed here. Without one, OK only
				// closes it.
				if (mSelectedListener != null)
					mSelectedListener.onColorSelected(mColor);
				else
					dismiss();
			}
		});
	}
}
