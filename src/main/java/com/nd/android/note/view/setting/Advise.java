/*
 * Feedback screen: the user types a message with a counter counting down from 140, and past
 * feedback with replies is listed below. On init, ProgressDown fills adviseLst through MainPro and
 * draws it into llParent. The confirm action checks for non-empty input and runs SubmitProgress,
 * which sends the text, clears the field, reloads adviseLst and redraws it. Both tasks and
 * setAdviseList share the one adviseLst field.
 */
package com.nd.android.note.view.setting;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuItem;
import com.nd.android.common.PubFun;
import com.nd.android.note.R;
import com.nd.android.note.business.MainPro;
import com.nd.android.note.common.doWithProgress;
import com.nd.android.note.entity.AdviseInfo;
import com.nd.android.note.view.BaseSherlockActivity;

import java.util.ArrayList;

/**
 * 功能：意见反馈
 * 
 */
public class Advise extends BaseSherlockActivity implements ActionBarSherlock.OnCreateOptionsMenuListener {
	/**
	 * 意见输入文本框
	 */
	private EditText etAdvise;
	/**
	 * 显示所有问题和答案的容器
	 */
	private LinearLayout llParent;
	/**
	 * 剩多少字可编辑
	 */
	private TextView tvRemain;
	/**
	 * 用户意见和回复的列表
	 */
	private ArrayList<AdviseInfo> adviseLst = new ArrayList<AdviseInfo>();

	private View.OnClickListener onBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	@Override
	protected void init() {
		// The layout has to be set before initView, since it looks up the views inside it.
		mSherlock.setContentView(R.layout.advise);
		initView();
		setValue();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		etAdvise = (EditText) findViewById(R.id.etAdvise);
		etAdvise.addTextChangedListener(twAdvise);
		etAdvise.requestFocus();
		llParent = (LinearLayout) findViewById(R.id.llParent);
		tvRemain = (TextView) findViewById(R.id.tvRemain);
	}

	/**
	 * 加载数据
	 */
	private void setValue() {
		// Shows the full 140 before anything is typed; afterTextChanged keeps it current after
		// that.
		String desc = String.format(getString(R.string.response_length_desc),
				140);
		tvRemain.setText(desc);

		new ProgressDown(ctx, R.string.advice_getting_advise_list).Execute();
	}

	/**
	 * 输入验证
	 */
	private boolean checkInput() {
		boolean ret = true;
		// Only completely empty text is rejected; a toast says why, and returning false stops the
		// submit.
		if (etAdvise.getText().toString().length() == 0) {
			PubFun.ShowToast(this, R.string.please_input_advise);
			ret = false;
		}
		return ret;
	}

	/**
	 * 提交意见反馈
	 */
	private int doSubmit() {
		String msg = etAdvise.getText().toString().trim();
		// The trimmed text is sent, and its int status becomes doProcedure's result.
		return MainPro.AddNewAdvise(ctx, msg);
	}

	/**
	 * 显示用户意见反馈及回复列表
	 * 
	 * @param adviseLst
	 */
	private void setAdviseList(ArrayList<AdviseInfo> adviseLst) {
		// The container is rebuilt from scratch on each call, so refreshing does not duplicate
		// entries.
		llParent.removeAllViews();
		int iLen = adviseLst.size();
		LinearLayout advise = null;
		SpannableStringBuilder styleAsk, styleReply;
		for (int i = 0; i < iLen; i++) {
			AdviseInfo adviseInfo = adviseLst.get(i);
			advise = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.item_reply, null);
			TextView quView = (TextView) advise.findViewById(R.id.tvAdvise);
			// The question is black and the bracketed time gray; for example, QUEST "Hi" and
			// ASK_TIME "t" give "Hi[t]", black over 0–2 and gray over 2–5.
			String ask = adviseInfo.QUEST + "[" + adviseInfo.ASK_TIME + "]";
			int len = adviseInfo.QUEST.length();
			styleAsk = new SpannableStringBuilder(ask);
			styleAsk.setSpan(new ForegroundColorSpan(Color.BLACK), 0, len,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			styleAsk.setSpan(new ForegroundColorSpan(Color.GRAY), len, ask
					.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			quView.setText(styleAsk);
			
			LinearLayout llReply = (LinearLayout) advise.findViewById(R.id.llReply);
			llReply.setVisibility(View.VISIBLE);
			TextView repView = (TextView) advise.findViewById(R.id.tvReply);
			// Only FLAG 1 is treated as answered; any other value shows the waiting text.
			if (adviseInfo.FLAG == 1) {
				len = adviseInfo.ANSWER.length();
				String reply = adviseInfo.ANSWER + "[" + adviseInfo.ANSWER_TIME
						+ "]";
				styleReply = new SpannableStringBuilder(reply);
				styleReply.setSpan(new ForegroundColorSpan(Color.BLACK), 0, len,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				styleReply.setSpan(new ForegroundColorSpan(Color.GRAY), len,
						reply.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				repView.setText(styleReply);
			} else
				repView.setText(R.string.advice_reply_wait);
			// The last entry hides its divider, so no line follows the list.
			if (i == iLen - 1) { //最后一个
				advise.findViewById(R.id.tvDividerReply).setVisibility(View.GONE);
			}
			llParent.addView(advise);
		}

	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hands the platform menu call to ActionBarSherlock, which then calls the Sherlock
        // overload below.
        return mSherlock.dispatchCreateOptionsMenu(menu);
    }

    @Override 
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) { 
    	boolean retval = true;
        // The item id is the string resource R.string.confirm, which is the value
        // onOptionsItemSelected switches on.
        menu.add(0, R.string.confirm, 0, R.string.confirm).setIcon(R.drawable.ico_menu_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
     	
        return retval; 
    } 
    
    @Override 
    public boolean onOptionsItemSelected (com.actionbarsherlock.view.MenuItem item) { 
    	  switch (item.getItemId()) {
          case R.string.confirm:
          		if (checkInput()) {
          			SubmitProgress submitProgress = new SubmitProgress(ctx, R.string.submit_wait_please);
          			submitProgress.Execute();
          		}
          		break;
          default:
          		break;
          }	
    	 // Every selection also goes to the superclass, and its return value is used.
    	 return super.onOptionsItemSelected(item);
    }
	
	private TextWatcher twAdvise = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Remaining equals 140 minus the current length, e.g. 25 characters typed gives 115;
			// nothing here stops it going below zero.
			String desc = String.format(getString(R.string.response_length_desc),
					140 - etAdvise.getText().toString().length());
			tvRemain.setText(desc);
		}

	};

	private class ProgressDown extends doWithProgress {

		public ProgressDown(Context context, int resid) {
			super(context, resid);
		}

		@Override
		public int doProcedure() {
			// Cleared first so the list is filled fresh on each load.
			adviseLst.clear();
			return MainPro.GetAdviseList(Advise.this, adviseLst, true);
		}

		@Override
		public void doSuccess() {
			super.doSuccess();
			// An empty result leaves llParent as it is.
			if (adviseLst.size() > 0){
				setAdviseList(adviseLst);
			}
		}
	}

	private class SubmitProgress extends doWithProgress {

		public SubmitProgress(Context context, int resid) {
			super(context, resid);

		}

		@Override
		public int doProcedure() {
			return doSubmit();
		}

		@Override
		public void doSuccess() {
			super.doSuccess();
            // 刷新界面
			etAdvise.setText("");
			PubFun.ShowToast(Advise.this, R.string.advice_submit_success);
			// Reloads with false; a non-zero result is shown as a message resource, while zero
			// means the list was filled and is redrawn.
			int resid = MainPro.GetAdviseList(Advise.this, adviseLst, false);
			if (resid != 0)
				PubFun.ShowToast(Advise.this, resid);
			else
				setAdviseList(adviseLst);
		}

	}
}
