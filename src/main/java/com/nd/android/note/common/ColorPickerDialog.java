/*
 * Draws a fixed palette of 20 opaque colours as a 5-column grid of 48dp cells, 4 rows tall, in a
 * title-less dialog. The frame goes on the swatch whose int equals the initial colour exactly, so
 * a colour outside the palette, or one with another alpha, frames nothing. A finger lift inside a
 * swatch calls the listener before dismissing; lifts elsewhere are ignored.
 */
package com.nd.android.note.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * Colour picker: a grid of swatches with the initial colour framed; a tap reports the swatch's
 * colour through the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { 0xFF000000, 0xFF444444, 0xFF888888, 0xFFCCCCCC,
			0xFFFFFFFF, 0xFFFF0000, 0xFFFF8000, 0xFFFFFF00, 0xFF80FF00, 0xFF00FF00, 0xFF00FF80,
			0xFF00FFFF, 0xFF0080FF, 0xFF0000FF, 0xFF8000FF, 0xFFFF00FF, 0xFFFF0080, 0xFF800000,
			0xFF808000, 0xFF008000 };
	private static final int COLUMNS = 5;

	private OnColorChangedListener mListener;
	private int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new SwatchView(getContext()));
	}

	private class SwatchView extends View {
		private Paint mPaint = new Paint();
		private int mCell;

		public SwatchView(Context c) {
			super(c);
			// Converts 48dp to pixels: density 2.0 gives 96-pixel cells and an 8-pixel stroke.
			mCell = (int) (48 * c.getResources().getDisplayMetrics().density);
			mPaint.setStrokeWidth(mCell / 12);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ceiling division: (20 + 4) / 5 = 4 rows.
			int rows = (COLORS.length + COLUMNS - 1) / COLUMNS;
			setMeasuredDimension(COLUMNS * mCell, rows * mCell);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int i = 0; i < COLORS.length; i++) {
				int left = (i % COLUMNS) * mCell;
				int top = (i / COLUMNS) * mCell;
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(COLORS[i]);
				canvas.drawRect(left + 2, top + 2, left + mCell - 2, top + mCell - 2, mPaint);
				// 当前颜色加框
				if (COLORS[i] == mInitialColor) {
					mPaint.setStyle(Paint.Style.STROKE);
					// The frame is black, or orange on the black swatch so it stays visible.
					mPaint.setColor(COLORS[i] == 0xFF000000 ? 0xFFFF8000 : 0xFF000000);
					canvas.drawRect(left + mCell / 8, top + mCell / 8, left + mCell - mCell / 8,
							top + mCell - mCell / 8, mPaint);
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int col = (int) (event.getX() / mCell);
				// With 96-pixel cells, x 150 and y 100 give column 1, row 1, index 6. The column
				// check stops a touch to the right of the grid from wrapping into the next row.
				int i = (int) (event.getY() / mCell) * COLUMNS + col;
				if (col >= 0 && col < COLUMNS && i >= 0 && i < COLORS.length) {
					mListener.colorChanged(COLORS[i]);
					dismiss();
				}
			}
			// Returning true for ACTION_DOWN as well keeps the gesture's later events, including
			// ACTION_UP, coming to this view.
			return true;
		}
	}
}
