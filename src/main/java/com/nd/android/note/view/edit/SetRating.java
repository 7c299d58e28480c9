/*
 * A small popup activity without a title that shows a RatingBar at a screen position and width
 * given by the launching Intent ("x", "y", "w"), starting from its "RATING" extra. When the user
 * changes the rating, the new value goes back as "RATING" with RESULT_OK and the popup closes. A
 * touch that reaches the activity closes it without setting a result.
 */
package com.nd.android.note.view.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RatingBar;

import com.nd.android.note.R;

public class SetRating extends Activity {

	private RatingBar rbRating;

 
	private RatingBar.OnRatingBarChangeListener onSetRating = new RatingBar.OnRatingBarChangeListener() {
		
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			// Without this check, the programmatic setRating in setData would report back and
			// close the popup at once.
			if (fromUser) {
				// The launching Intent is reused as the result, so its other extras travel back
				// too.
				Intent intent = SetRating.this.getIntent();
				intent.putExtra("RATING", rating);
				SetRating.this.setResult(RESULT_OK, intent);
				SetRating.this.finish();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.set_rating);

		initView();

		setData();
		
		setWindowStyle();

	}

	private void initView() {
		rbRating = (RatingBar) findViewById(R.id.rbRating);
		rbRating.setOnRatingBarChangeListener(onSetRating);
		
		rbRating.bringToFront();
		

	}

	private void setData() {
		float rating = getIntent().getFloatExtra("RATING", 0.0f);
		rbRating.setRating(rating);
	}
 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Finishing here without setResult leaves the default cancelled result.
		this.finish();
		return super.onTouchEvent(event);
	}

	private void setWindowStyle() {
		Window mWindow = this.getWindow();
		mWindow.setBackgroundDrawableResource(R.drawable.bg_blank);

		WindowManager.LayoutParams lp = mWindow.getAttributes();

		// TOP|LEFT makes x and y offsets from the top-left corner; a missing "w" gives width 0.
		lp.gravity = Gravity.TOP|Gravity.LEFT;

		Intent intent = this.getIntent();
		lp.x = intent.getIntExtra("x", 0);
		lp.y = intent.getIntExtra("y", 0);
		lp.width = intent.getIntExtra("w", 0);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Zero dim leaves the screen behind fully visible.
		lp.dimAmount = 0;

		mWindow.setAttributes(lp);
	}

}
