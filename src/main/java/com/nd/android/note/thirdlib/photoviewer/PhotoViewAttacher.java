package com.nd.android.note.thirdlib.photoviewer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The PhotoView library's attacher (uk.co.senab.photoview) with a writable maximum zoom:
 * ImagesGallery assigns MAX_ZOOM once the image is laid out, so the value is applied on update()
 * and again when a touch begins, before any pinch or double tap can use it.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	/** 最大放大倍数 */
	public float MAX_ZOOM = DEFAULT_MAX_SCALE;

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}

	@Override
	public void update() {
		applyMaxZoom();
		super.update();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			applyMaxZoom();
		}
		return super.onTouch(v, ev);
	}

	/**
	 * The library needs min < mid < max, so the middle step is lowered when the new maximum is
	 * small; a maximum not above the minimum leaves the levels as they are. Also reached from the
	 * super constructor, before MAX_ZOOM is initialised (0 then).
	 */
	private void applyMaxZoom() {
		float min = getMinimumScale();
		if (MAX_ZOOM > min && MAX_ZOOM != getMaximumScale()) {
			setScaleLevels(min, Math.min(DEFAULT_MID_SCALE, (min + MAX_ZOOM) / 2), MAX_ZOOM);
		}
	}
}
