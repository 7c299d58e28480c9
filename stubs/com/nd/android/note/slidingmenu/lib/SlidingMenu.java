/*
 * Stand-in for the sliding-menu widget the app once kept a copy of in this package (an outside
 * library no package registry serves). A small own version with what the app uses: a menu
 * (behind) view lies under the content (above) view; showing the menu slides the above view to
 * the right, leaving a margin of it visible; a tap on that margin slides it back.
 */
package com.nd.android.note.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int DURATION = 250;
	private static final float FADE_DEGREE = 0.5f;

	public interface OnOpenedListener {
		void onOpened();
	}

	private final FrameLayout mBehind;
	private final View mFade;
	private final FrameLayout mAbove;
	private final Scroller mScroller;
	private final int mTouchSlop;
	// the part of the above view left visible while the menu shows
	private final int mMargin;
	// touch mode margin: width of the left edge a drag may open the menu from
	private final int mEdge;

	private OnOpenedListener mOpenedListener;
	private boolean mFadeEnabled = true;
	private float mBehindScrollScale = 0.33f;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mTouchModeBehind = TOUCHMODE_MARGIN;

	private int mOffset; // left of the above view
	private boolean mBehindShowing;
	private boolean mNotifyOpened;
	private boolean mCanDrag, mDragging;
	private float mDownX, mDownY, mLastX;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mFade = new View(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mFade);
		addView(mAbove);
		mBehind.setVisibility(INVISIBLE);
		mFade.setBackgroundColor(0);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = context.getResources().getDisplayMetrics().density;
		mMargin = (int) (60 * density);
		mEdge = (int) (48 * density);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		setOffset(mOffset);
	}

	/** How far the menu moves along with the above view (0: it stays put, 1: it moves as far). */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		setOffset(mOffset);
	}

	/** Where a drag may open the menu: TOUCHMODE_MARGIN (left edge) or _FULLSCREEN. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** Where a drag may close the open menu: TOUCHMODE_MARGIN (the visible above view) or _FULLSCREEN. */
	public void setTouchModeBehind(int mode) {
		mTouchModeBehind = mode;
	}

	public void toggle() {
		if (mBehindShowing)
			showAbove();
		else
			showBehind();
	}

	public void showBehind() {
		mNotifyOpened = !mBehindShowing;
		mBehindShowing = true;
		smoothTo(getOpenWidth());
	}

	public void showAbove() {
		mNotifyOpened = false;
		mBehindShowing = false;
		smoothTo(0);
	}

	private int getOpenWidth() {
		return Math.max(getWidth() - mMargin, 0);
	}

	private void smoothTo(int x) {
		mScroller.forceFinished(true);
		mScroller.startScroll(mOffset, 0, x - mOffset, 0, DURATION);
		removeCallbacks(mAnimate);
		post(mAnimate);
	}

	private final Runnable mAnimate = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				setOffset(mScroller.getCurrX());
				postDelayed(this, 16);
			} else if (mNotifyOpened) {
				mNotifyOpened = false;
				if (mOpenedListener != null)
					mOpenedListener.onOpened();
			}
		}
	};

	// moves the above view to x, the menu by its scroll scale, and shades the menu while it is covered
	private void setOffset(int x) {
		mOffset = x;
		int open = getOpenWidth();
		mAbove.offsetLeftAndRight(x - mAbove.getLeft());
		mBehind.offsetLeftAndRight(-(int) ((open - x) * mBehindScrollScale) - mBehind.getLeft());
		mBehind.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
		int alpha = (mFadeEnabled && open > 0) ? (int) (255 * FADE_DEGREE * (open - x) / open) : 0;
		mFade.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth() - mMargin, 0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mScroller.isFinished() && !mDragging)
			mOffset = mBehindShowing ? getOpenWidth() : 0;
		setOffset(mOffset);
	}

	// a drag may start where the touch mode of the shown layer allows
	private boolean canDragFrom(float x) {
		int mode = mBehindShowing ? mTouchModeBehind : mTouchModeAbove;
		if (mode == TOUCHMODE_FULLSCREEN)
			return true;
		return mBehindShowing ? x >= mOffset : x <= mEdge;
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (mCanDrag && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			mScroller.forceFinished(true);
			mLastX = ev.getX();
		}
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mCanDrag = canDragFrom(mDownX);
			// while the menu shows, the content gets no touches: a tap on it closes the menu
			return mBehindShowing && mDownX >= mOffset;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mCanDrag = canDragFrom(mDownX);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev)) {
				int x = mOffset + (int) (ev.getX() - mLastX);
				mLastX = ev.getX();
				setOffset(Math.max(0, Math.min(x, getOpenWidth())));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				if (mOffset > getOpenWidth() / 2)
					showBehind();
				else
					showAbove();
			} else if (mBehindShowing && ev.getX() >= mOffset) {
				showAbove();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
