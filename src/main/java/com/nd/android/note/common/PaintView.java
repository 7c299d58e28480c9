/*
 * A finger-drawing view that records every stroke with its own color and width so strokes can be
 * undone and redone. Touch events build the current stroke in a temporary path that is drawn live.
 * On release, that stroke is committed into a screen-sized offscreen bitmap. Undo, redo and
 * background changes rebuild the bitmap from the background color and replay the stroke list up to
 * mPathIndex. New stroke colors and widths take effect when the next stroke starts.
 */
package com.nd.android.note.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**  
 * 用于处理涂鸦数据 
 *   
 */
public class PaintView extends View implements
		ColorPickerDialog.OnColorChangedListener,
		StrokeWidthSetterDialog.OnStrokeWidthChangedListener {
	private Context mContext;
	private Bitmap bitmap;
	private Canvas mCanvas;
	private Path mPathTemp;
	private Paint mPaint;
	private int backgroundColor;
	private int strokeColor;
	private float strokeWidth;
	private Paint mBitmapPaint;
	private ArrayList<MyPath> mPathList;
	/**
	 * Index of the last visible stroke in mPathList; -1 means none are shown, and entries after it
	 * form the redo history.
	 */
	private int mPathIndex;
	/**
	 * Offscreen bitmap size, taken from the display's pixel size rather than from the view's size.
	 */
	private int mWidth, mHeight;
	
	private float mX, mY;
	/**
	 * Moves shorter than 4 pixels on both axes are ignored, which keeps small jitter out of the
	 * stroke.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private static final int BACKGROUND = 0;
	private static final int STROKE = 1;
	/**
	 * Tells the shared colorChanged callback whether the picker was opened for the background or
	 * for the stroke.
	 */
	private int colorType;

	public PaintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public PaintView(Context context) {
		super(context);

		init(context);
	}

	private void init(Context context) {
		mContext = context;
		backgroundColor = 0xFFFFFFFF;
		strokeColor = 0xFF000000;
		strokeWidth = 10;
		mPathIndex = -1;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
		mCanvas = new Canvas();
		
		initBG();

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		mPathList = new ArrayList<MyPath>();
		mPathTemp = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * 以背景色重建离屏位图
	 */
	private void initBG() {
		bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mCanvas.setBitmap(bitmap);
		mCanvas.drawColor(backgroundColor);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Layers from bottom to top: a gray fill, then the committed strokes, then the stroke
		// still being drawn.
		canvas.drawColor(0xffaaaaaa);

		canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPathTemp, mPaint);
	}

	private void touch_start(float x, float y) {
		mPaint.setColor(strokeColor);
		mPaint.setStrokeWidth(strokeWidth);
		mPathTemp.reset();
		mPathTemp.moveTo(x, y);
		// remove all future MyPath from the root path
		int count = mPathList.size();
		// With 5 strokes and index 2, entries 4 and 3 are removed, and the new stroke becomes
		// index 3.
		for (int i = count - 1; i > mPathIndex; i--) {
			mPathList.remove(i);
		}

		MyPath pathTemp = new MyPath();
		pathTemp.color = mPaint.getColor();
		pathTemp.width = mPaint.getStrokeWidth();
		pathTemp.moveTo(x, y);
		mPathList.add(pathTemp);
		++mPathIndex;

		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The previous point is the control point and the midpoint is the end, which smooths
			// the curve: going from (10,10) to (20,10) adds a curve ending at (15,10).
			mPathTemp.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mPathList.get(mPathIndex)
					.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touch_up() {
		mPathTemp.lineTo(mX, mY);
		// commit the path to our offscreen
		mCanvas.drawPath(mPathTemp, mPaint);
		// kill this so we don't double draw
		mPathTemp.reset();
		// The final lineTo reaches the last accepted point, because quadTo only ever reached
		// midpoints.
		mPathList.get(mPathIndex).lineTo(mX, mY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * 按步重绘<br/>
	 * step < 0 撤销操作<br/>
	 * step > 0 重做操作<br/>
	 * 
	 * @param step
	 */
	private void drawByStep(int step) {
		// A step that would leave the range -1..size-1 is ignored, but the bitmap is still
		// rebuilt: redo with 3 strokes at index 2 tries 3, fails the size check, and keeps 2.
		if ((mPathIndex + step) >= -1 && (mPathIndex + step) < mPathList.size()) {
			mPathIndex += step;
		}

		// initBG allocates a fresh bitmap in the current background color, and the loop replays
		// each visible stroke with its saved color and width.
		initBG();
		for (int i = 0; i <= mPathIndex; i++) {
			mPaint.setColor(mPathList.get(i).color);
			mPaint.setStrokeWidth(mPathList.get(i).width);
			mCanvas.drawPath(mPathList.get(i), mPaint);
		}

		invalidate();
	}

	public void undo() {
		drawByStep(-1);
	}

	public void redo() {
		drawByStep(1);
	}

	public void setBackgroundColor() {
		colorType = BACKGROUND;
		new ColorPickerDialog(mContext, this, backgroundColor).show();
	}

	public void setStrokeColor() {
		colorType = STROKE;
		new ColorPickerDialog(mContext, this, strokeColor).show();
	}

	public void setStrokeWidth() {
		new StrokeWidthSetterDialog(mContext, this, strokeWidth, strokeColor)
				.show();
	}

	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * @param bitmap
	 *            to set bitmap that will be modified by user
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * @see com.nd.android.note.common.ColorPickerDialog.OnColorChangedListener#colorChanged(int)
	 */
	@Override
	public void colorChanged(int color) {
		if (colorType == BACKGROUND) {
			backgroundColor = color;

			// A step of 0 keeps the index and only repaints the visible strokes over the new
			// background.
			drawByStep(0);
		} else {
			strokeColor = color;
		}
	}

	/**
	 * @see com.nd.android.note.common.StrokeWidthSetterDialog$OnStrokeWidthChangedListener#strokeWidthChanged(float)
	 */
	@Override
	public void strokeWidthChanged(float width) {
		// Only stored here; mPaint picks the value up in touch_start, so a stroke in progress
		// keeps its width.
		strokeWidth = width;
	}

	public boolean isInEdit() {
		// True once any stroke has been started; undo does not shrink the list, so this stays true
		// even after everything is undone.
		return mPathList.size() > 0;
	}

	/**
	 * A Path that also keeps the color and width it was drawn with, so a replay can restore them.
	 */
	private class MyPath extends Path {
		public int color;
		public float width;
	}
}
