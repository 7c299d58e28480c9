/*
 * Builds a dialog that lets the user pick a stroke width. A preview curve sits above a seek bar
 * running from 0 to 20. Each move of the bar sets the preview's width and asks for a redraw. OK
 * passes the bar's current position to the listener, and Cancel closes the dialog without calling
 * it.
 */
package com.nd.android.note.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.nd.android.note.R;

public class StrokeWidthSetterDialog extends AlertDialog.Builder {

	private StrokeWidthView mStrokeWidthView;
	private OnStrokeWidthChangedListener mListener;

	public interface OnStrokeWidthChangedListener {
		void strokeWidthChanged(float strokeWidth);
	}

	public StrokeWidthSetterDialog(Context ctx, OnStrokeWidthChangedListener listener, float defWidth, int Color) {
		super(ctx);
		mListener = listener;
		mStrokeWidthView = new StrokeWidthView(ctx, defWidth, Color);
		setTitle(R.string.set_strokewidth);
		setView(mStrokeWidthView);
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Reports the seek bar position, not defWidth. If defWidth is 3.7 and the bar is
				// never moved, this passes 3.0.
				mListener.strokeWidthChanged(mStrokeWidthView.getStrokeWidth());
			}
		});
		setNegativeButton(R.string.cancel, null);
	}

	private class StrokeWidthView extends LinearLayout {
		private class Line extends View {
			private Path mLine = new Path();
			private Paint mPaint = new Paint();
			private float mWidth;

			public Line(Context c, float defaultWidth, int Color) {
				super(c);
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
				mPaint.setColor(Color);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setStrokeWidth(defaultWidth);
				mWidth = defaultWidth;
				// Fills the parent's width at a fixed height of 40 pixels, so hh in onDraw is 20.
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 40);
				setLayoutParams(lp);
				}

				public void setWidth(float width) {
					mWidth = width;
				}

				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					mLine.reset();
					int width = this.getMeasuredWidth();
					int hh = this.getMeasuredHeight() / 2;
					int space = 20;
					mLine.moveTo(space, hh);
					// Two quadratic segments draw one S-shaped wave from one side to the other.
					// With width 400 and hh 20, the first runs from (20,20) through control (80,0)
					// to (180,20).
					mLine.quadTo(width / 4 - space, 0, width / 2 - space, hh);
					// The second control point lies at the bottom (2*hh). With width 400 it runs
					// from (180,20) through control (280,40) to end (380,20).
					mLine.quadTo(width / 4 * 3 - space, 2 * hh, width - space, hh);
					// The width is applied here, at draw time, so setWidth only stores it and a
					// redraw is needed to show it.
					mPaint.setStrokeWidth(mWidth);
					canvas.drawPath(mLine, mPaint);
				}

			}

		private Line mLine;
		private SeekBar mSeekBar;

		public float getStrokeWidth() {
			// The bar's integer position is the width, so only whole widths from 0 to 20 can be
			// returned.
			return mSeekBar.getProgress();
		}

		public StrokeWidthView(Context c, float defWidth, int Color) {
			super(c);
			setOrientation(VERTICAL);
			setPadding(20, 0, 20, 0);

			mLine = new Line(c, defWidth, Color);
			this.addView(mLine);

			mSeekBar = new SeekBar(c);
			mSeekBar.setMax(20);
			// The cast truncates any fraction. A defWidth above 20 shows as the maximum, because
			// SeekBar clamps progress to its max.
			mSeekBar.setProgress((int) defWidth);
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mLine.setWidth(progress);
					// Without this the new width is stored but the preview keeps its old look
					// until something else redraws it.
					mLine.postInvalidate();
				}
			});
			this.addView(mSeekBar);
		}
	}
}
