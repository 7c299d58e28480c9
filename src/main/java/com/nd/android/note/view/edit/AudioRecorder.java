/*
 * An image button that starts or stops audio recording on each click through AudioUtil, and
 * reports start, completion or failure to an OnRecordListener. The start flag and the mBegin
 * timestamp carry state from the starting click to the stopping one. A listener must be set before
 * the first click, since every path calls it.
 */
package com.nd.android.note.view.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.common.AudioUtil;

import java.io.IOException;
import java.util.Date;

public class AudioRecorder extends ImageButton implements View.OnClickListener {
	private AudioUtil audioUtil;
	private Context mContext;
	private OnRecordListener mRecordListener;
	private boolean start = false;
	private Date mBegin;

	public interface OnRecordListener {
		public void onStart();

		public void onComplete(String filePath);
		
		public void onFailed();
	}

	public AudioRecorder(Context context) {
		super(context);
		init(context);
	}

	public AudioRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AudioRecorder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		this.setOnClickListener(this);
	}
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	public void setOnRecordListener(OnRecordListener l) {
		mRecordListener = l;
	}

	@Override
	public void onClick(View v) {
		try {
			// Created lazily on the first click, from the view's own context.
			if (audioUtil == null)
				audioUtil = AudioUtil.getInstance(getContext());
			if (start) {
				String path=audioUtil.stopRecord();
				start = false;
				Date now=new Date();
				// Recordings shorter than one second count as failures. A stop 800 ms after the
				// start shows a toast and calls onFailed instead of onComplete, and the path
				// returned by stopRecord is not passed on.
				if (now.getTime()-mBegin.getTime()<1000)
				{
					mBegin=null;
					Toast.makeText(mContext, "录音时间太短了", Toast.LENGTH_LONG).show();
					mRecordListener.onFailed();
				}
				else
				{
					mRecordListener.onComplete(path);
					mBegin=null;
				}
			} else {
				audioUtil.startRecord();
				mRecordListener.onStart();
				start = true;
				mBegin=new Date();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// Clears start so that the next click tries to begin recording again.
			start = false;
			PubFun.ShowToast(mContext, R.string.record_start_failed);
			mRecordListener.onFailed();
		} catch (IOException e) {
			e.printStackTrace();
			PubFun.ShowToast(mContext, R.string.record_start_failed);
			mRecordListener.onFailed();
		} catch (Exception e) {
			PubFun.ShowToast(mContext, R.string.record_start_failed);
			mRecordListener.onFailed();
		}
	}
}
