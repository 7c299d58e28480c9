/*
 * Shows a note's image attachments full screen in a swipeable pager. init reduces the intent's
 * item list to non-GIF images, resolves each one to a readable file path and picks the starting
 * page. The adapter then decodes each page's file, downsampled to the screen size captured in
 * onCreate. Tapping a photo toggles the action bar and bottom bar, the buttons page forward and
 * back, and the save button copies the current file to a folder on external storage. fileList is
 * the shared index that the pager position, saving and decoding all read.
 */
package com.nd.android.note.thirdlib.photoviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nd.android.common.FileFun;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.common.PubFunction;
import com.nd.android.note.common.SingleMediaScanner;
import com.nd.android.note.entity.ItemInfo;
import com.nd.android.note.view.BaseSherlockActivity;

import java.io.File;
import java.util.ArrayList;

public class ImagesGallery extends BaseSherlockActivity implements
		View.OnClickListener {
	/**
	 * Resolved file paths of the images shown, one per pager page, in the order of the intent's
	 * list.
	 */
	private ArrayList<String> fileList = new ArrayList<String>();
	private HackyViewPager mViewPager;
	private int mScreenHeight;// 屏幕高
	private int mScreenWidth;// 屏幕宽

	@Override
	protected void init() {
		mSherlock.setContentView(R.layout.activity_image_gallery);
		mViewPager = (HackyViewPager) findViewById(R.id.imagePager);
		mViewPager.setBackgroundColor(0xFF000000);
		// Both extras are expected; CUR_POSITION is matched against item ids below to choose the
		// first page.
		ArrayList<ItemInfo> mList = (ArrayList<ItemInfo>) getIntent()
				.getSerializableExtra("ITEM_LIST");
		String src = getIntent().getStringExtra("CUR_POSITION");
		int position = 0;
		int isize = mList.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < isize; ++i) {
			ItemInfo it = mList.get(i);
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					it.item_ext);
			// Items whose extension has no MIME type, is not an image type, or ends with gif get
			// no page.
			if (mime == null || !mime.startsWith("image")
					|| it.item_ext.endsWith("gif")) {
				continue;
			}

			// The builder is reused across items and emptied first, so each item's path starts
			// from nothing.
			sb.delete(0, sb.length());
			// 这里要单独处理一下，因为可能源文件被删掉，此时应该取temp目录中的文件
			if (it.encrypt_flag == 0) {
				PubFunction.getItemDocPath(it, sb);
				File t = new File(sb.toString());
				if (!t.exists()) {
					PubFunction.getItemTempPath(it, sb);
				}
			} else {
				// Items with a nonzero encrypt flag always use the temp path, never the doc path.
				PubFunction.getItemTempPath(it, sb);
			}

			fileList.add(sb.toString());
			// This is a case-insensitive substring match. If several ids match, the last matching
			// page wins; with no match the pager opens at page 0.
			if (src.toLowerCase().indexOf(it.item_id.toLowerCase()) != -1) {
				position = fileList.size() - 1;
			}
		}

		mViewPager.setAdapter(new SamplePagerAdapter());
		mViewPager.setCurrentItem(position);
		ImageButton btnNext = (ImageButton) findViewById(R.id.next_page);
		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev_page);
		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		findViewById(R.id.tvSaveImage).setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fullscreen flag and the overlay feature are set before super.onCreate because that
		// call runs init, which sets the content view, and window features must be requested
		// before content is set. The screen size is read here so the adapter already has it when
		// init builds the pages.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSherlock.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		mScreenHeight= getResources().getDisplayMetrics().heightPixels;
		mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvSaveImage:
			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/NoteImage");
			if (!dir.exists()) {
				dir.mkdir();
			}

			// The saved copy keeps the source file's own name, the part after the last slash,
			// inside NoteImage.
			String fName = fileList.get(mViewPager.getCurrentItem());
			String fileName = fName.substring(fName.lastIndexOf("/") + 1);
			File newFile = new File(Environment.getExternalStorageDirectory()
					+ "/NoteImage/" + fileName);
			FileFun.CopyFile(new File(fName), newFile);
			new SingleMediaScanner(ctx, newFile);
			PubFun.ShowToast(ctx, R.string.image_save_success);
			break;
		case R.id.next_page:
			// ViewPager clamps the index, so paging past either end stays on the first or last
			// page.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			break;
		case R.id.prev_page:
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
			break;
		}
	}

	private class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public View instantiateItem(android.view.ViewGroup container,
				int position) {
			final ImageView imageView = new ImageView(container.getContext());
			// Each page gets its own attacher, which handles zoom and taps for that ImageView.
			final PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
			attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					// One tap toggles the action bar and the bottom bar together, so both always
					// show the same state.
					if (mActionBar.isShowing()) {
						mActionBar.hide();
						findViewById(R.id.bottom_navbar)
								.setVisibility(View.GONE);
					} else {
						mActionBar.show();
						findViewById(R.id.bottom_navbar).setVisibility(
								View.VISIBLE);
					}
				}
			});
			try {
				// The decode runs in two passes: first only the dimensions are read, then a
				// power-of-two sample size is picked against the screen size, then the scaled
				// bitmap is decoded.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				String path = fileList.get(position);
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = calculateInSampleSize(options,
						mScreenWidth, mScreenHeight);
				options.inJustDecodeBounds = false;
				final Bitmap bitmap = BitmapFactory.decodeFile(path, options);

				imageView.setImageBitmap(bitmap);
				// The bitmap is kept as the view's tag so destroyItem can recycle it when the page
				// leaves the pager.
				imageView.setTag(bitmap);
				attacher.update();
				
				// 设置图片载入后的最大放大值
				ViewTreeObserver vto = imageView.getViewTreeObserver();  
				// After layout and before the first draw, the image matrix holds the fitted scale,
				// with indexes 0 and 4 as the X and Y scale. Max zoom becomes the larger of screen
				// size over displayed size on each axis. For example, a 1080x1920 screen and a
				// 540x960 bitmap shown at scale 1 give max(2, 2) = 2. The listener removes itself,
				// so this runs once per page.
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {  
				    @Override  
				    public boolean onPreDraw() {  
				        int size[] = PubFun.getScreenSize(ImagesGallery.this);
				        float[] matrix= new float[9];
				        imageView.getImageMatrix().getValues(matrix);
				        if (bitmap!=null&&bitmap.getWidth()!=0&&bitmap.getHeight()!=0) {
				        	float tempZoom = Math.max(size[0]/(bitmap.getWidth()*matrix[0]), size[1]/(bitmap.getHeight()*matrix[4]));	
				        	attacher.MAX_ZOOM = tempZoom;
						}
				        imageView.getViewTreeObserver().removeOnPreDrawListener(this);  
				        return true;  
				    }  
				});
				container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The bitmap stored by instantiateItem is recycled as soon as its page is dropped,
			// freeing its pixels.
			container.removeView((View) object);
			Object tag = ((View) object).getTag();
			if (tag != null) {
				((Bitmap) tag).recycle();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * 计算采样大小
		 * 
		 * @param options
		 * @param reqWidth
		 *            要求加载的宽 = mWidth
		 * @param reqHeight
		 *            要求加载的高 = mHeight
		 * @return
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// 源图片的高度和宽度
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			// The sample size stays 1 unless the source exceeds the request on either axis. It
			// then doubles while half the height and half the width, each divided by the current
			// size, both still exceed the request. For example, an 8000x6000 source against
			// 1080x1920 has halves 4000 and 3000; at 1 both exceed, so the size becomes 2; at 2,
			// 1500 is not above 1920, so 2 is returned and the bitmap decodes at 4000x3000.
			if (height > reqHeight || width > reqWidth) {

				// 取实际宽高的一半
				final int heightRatio = height / 2;
				final int widthRatio = width / 2;
				// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
				// 一定都会大于等于目标的宽和高。
				while (heightRatio / inSampleSize > reqHeight
						&& widthRatio / inSampleSize > reqWidth) {
					inSampleSize *= 2;
				}
			}
			return inSampleSize;
		}

	}

}
