/*
 * Feeds a list of attachment entries to a list view, showing one icon per item_type. For type 53
 * it shows a decoded thumbnail instead, cached by item_id. Each row has a delete button that asks
 * for confirmation and then reports the row position through OnAttachOperator. Cached thumbnails
 * are recycled in three places: in removeItem, in releaseBitmap for rows outside a kept range, and
 * all at once in recycleBitmap.
 */
package com.nd.android.note.view.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.entity.ItemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class AttachAdapter extends BaseAdapter {
	public interface OnAttachOperator {
		public void onDelAttach(int pos);
	}

	private Context mContext;
	private ArrayList<ItemInfo> mList = new ArrayList<ItemInfo>();
	private OnAttachOperator mOnAttachOperator;
	private boolean mEnable;
	private int mViewWidth;
	/**
	 * Keyed by item_id. Keys are held weakly, so an entry can vanish once nothing else references
	 * its id string, and getView then decodes the file again.
	 */
	private WeakHashMap<String, Bitmap> imageCache;

	public AttachAdapter(Context context,
			OnAttachOperator onAttachOperator) {
		mContext = context;
		mOnAttachOperator = onAttachOperator;
		mEnable = true;
		imageCache = new WeakHashMap<String, Bitmap>();
		// The first element of PubFun.getScreenSize, which getThumb uses as the target width when
		// it picks a sample size.
		mViewWidth = PubFun.getScreenSize(context)[0];
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	public void setEnabled(boolean enable) {
		mEnable = enable;
		notifyDataSetChanged();
	}

	public ArrayList<ItemInfo> getData() {
		return mList;
	}

	public void setData(ArrayList<ItemInfo> list) {
		// Keeps the passed list itself, so later changes made by the caller show up in the
		// adapter. No refresh is triggered.
		mList = list;
	}

	public void addItem(ItemInfo itemInfo) {
		// Items whose file_path does not exist are dropped silently, and the view is not refreshed
		// here.
		if (new File(itemInfo.file_path).exists())
			mList.add(itemInfo);
	}

	public void removeItem(int position, boolean refresh) {
		String id = mList.get(position).item_id;
		// The cached thumbnail is recycled before the row is dropped, so its pixel memory is
		// freed. Passing refresh as false lets a caller remove several rows and notify only once.
		Bitmap delBitmap = imageCache.get(id);
		if(null != delBitmap){
			imageCache.remove(id);
			delBitmap.recycle();
		}
		mList.remove(position);
		if (refresh)
			this.notifyDataSetChanged();
	}

	public void clearItem() {
		mList.clear();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private class Holder {
		ImageView ivThumb;
		TextView tvName;
		ImageButton btnDel;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemInfo itemInfo = mList.get(position);
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.attach_item, null);
			holder = new Holder();
			holder.ivThumb = (ImageView) convertView.findViewById(R.id.ivThumb);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.tvName.setVisibility(View.GONE);
			holder.btnDel = (ImageButton) convertView.findViewById(R.id.btnDel);
			holder.btnDel.setOnClickListener(onDel);
			holder.btnDel.setFocusable(false);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// 按附件类型显示缩略图或图标
		switch (itemInfo.item_type) {
		case 56:
			holder.ivThumb.setImageResource(R.drawable.btn_play);
			break;
		case 53:
			// The file is decoded only on a cache miss. The bitmap is then cached by item_id, so
			// scrolling back to the row shows it without reading the file again.
			Bitmap image = imageCache.get(itemInfo.item_id);
			if (null == image) {
				image = getThumb(itemInfo.file_path,holder.ivThumb);
				imageCache.put(itemInfo.item_id, image);
			}
			holder.ivThumb.setImageBitmap(image);
			break;
		case 57:
			holder.ivThumb.setImageResource(R.drawable.word);
			break;
		case 58:
			holder.ivThumb.setImageResource(R.drawable.excel);
			break;
		case 62:
			holder.ivThumb.setImageResource(R.drawable.rtf);
			break;
		case 59:
			holder.ivThumb.setImageResource(R.drawable.pdf);
			break;
		case 63:
			holder.ivThumb.setImageResource(R.drawable.powerpoint);
			break;
		case 54:
			holder.ivThumb.setImageResource(R.drawable.flash);
			break;
		default:
			holder.ivThumb.setImageResource(R.drawable.attachment);
			break;
		}
		// Re-tagged on every call because recycled row views move between positions. onDel reads
		// this tag to find the row.
		holder.btnDel.setTag(position);
		if (mEnable)
			holder.btnDel.setVisibility(View.VISIBLE);
		else
			holder.btnDel.setVisibility(View.GONE);
		return convertView;
	}

	private View.OnClickListener onDel = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mEnable) {
				final Integer position = (Integer) v.getTag();
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.confirm_del);
				dlg.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mOnAttachOperator.onDelAttach(position);
							}
						});
				dlg.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				dlg.show();
			}
		}
	};

	private Bitmap getThumb(String filePath, ImageView iv) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// The sample size is the larger of the rounded width and height ratios against mViewWidth
		// and 800. For example, a 2000x1500 file with mViewWidth 480 gives 4 and 2, so
		// inSampleSize is 4. Ratios below 1.5 round to 0 or 1, and the image is then decoded at
		// full size.
		int scaleW = Math.round((float) options.outWidth / mViewWidth);
		int scaleH = Math.round((float) options.outHeight / 800);
		options.inJustDecodeBounds = false;
		int scale = scaleW > scaleH ? scaleW : scaleH;
		options.inSampleSize = scale > 1 ? scale : 1;
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Error oom) {
			// On a decode error, such as running out of memory, the decode is retried once at half
			// the size again, so 4 becomes 8. A failure in the retry propagates to the caller.
			options.inSampleSize = options.inSampleSize * 2;
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}catch(Exception oom){
			options.inSampleSize = options.inSampleSize * 2;
			bitmap = BitmapFactory.decodeFile(filePath, options);
		}
		return bitmap;
	}

	public void releaseBitmap(int start, int end) {
		// Keeps the thumbnails for positions start to end inclusive and recycles the rest. With 10
		// items, start 3 and end 7 free positions 0-2 and 8-9.
		for (int i = 0; i < start; i++) {
			String id = mList.get(i).item_id;
			Bitmap delBitmap = imageCache.get(id);
			if (null != delBitmap) {
				imageCache.remove(id);
				delBitmap.recycle();
			}
		}

		for (int i = end + 1, count = mList.size(); i < count; i++) {
			String id = mList.get(i).item_id;
			Bitmap delBitmap = imageCache.get(id);
			if (null != delBitmap) {
				imageCache.remove(id);
				delBitmap.recycle();
			}
		}
	}

	public void recycleBitmap() {
		Iterator<Map.Entry<String, Bitmap>> iterator = imageCache.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Bitmap> entry = iterator.next();
			if (null != entry) {
				Bitmap bmp = entry.getValue();
				if (null != bmp) {
					bmp.recycle();
				}
			}
		}
		// The cache field is left null, so this call is a final teardown. No method that reads
		// imageCache may run after it.
		imageCache = null;
	}
}
